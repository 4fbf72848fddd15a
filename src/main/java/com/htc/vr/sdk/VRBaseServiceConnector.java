package com.htc.vr.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base implementation of VRServiceConnector with empty callbacks and config lookup helpers.
 * @hide
 */
public abstract class VRBaseServiceConnector implements VRServiceConnector {
    private final static String TAG = VRBaseServiceConnector.class.getSimpleName();

    /** The Activity which the service connector instance going to activate services. */
    protected Activity mOwner;
    /** The decorator for current VRActivity. It will be used for config access. */
    protected VRActivityDecorator mDecorator = null;
    /** The container of Bitmap for the loading animation. */
    protected static List<Bitmap> mLoadingAnimation = new ArrayList<>();
    /** The config Bundle of the current activity. */
    protected static Bundle mBundle = null;

    public void triggerClientReady() {
        // Will be implemented in subclass.
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onDestroy() {
    }

    public void onRenderReady() {
    }

    public void onRuntimeReady() {
    }

    @Override
    public void onVRActivityPause() {
    }

    @Override
    public void onVRActivityResume() {
    }

    public void onDefaultTriggerIdChanged(int trigger) {
    }

    public void onInteractionModeChange(int mode) {
    }

    public void onGazeTriggerChange(int trigger) {
    }

    /**
     * By default the pass-through status change is not handled.
     */
    public boolean onPassThroughStatusChanged(int status, boolean mandatory) {
        return false;
    }

    public void onOverlayShow(int type) {
    }

    public void onOverlayDismiss(int type) {
    }

    public void onButtonEvent(int buttonId, int eventType) {
    }

    public void onButtonEvent(int buttonId, int eventType, int deviceId) {
        // Will be implemented in subclass.
    }

    public void onRayEvent(int triggerId, float deltaTime, float progress, int eventType){
    }

    public void onVROverlayResume() {

    }

    public void onHMDLostTracking(boolean lost) {
    }

    /**
     * Called when the VR environment verification has completed.
     * Tries to load the whole config bundle once from the decorator.
     */
    public void onVrEnvironmentVerifyCompleted(boolean under_whitelist) {
        // mBundle is static and shared by every connector. Once it is loaded, the decorator is not
        // asked again until onConfigChanged replaces it. If the decorator returns null, lookups
        // fall back to asking per key.
        if (mDecorator != null) {
            if (mBundle == null) {
                mBundle = mDecorator.getConfigBundle(null);
            }
            if (mBundle != null) {
                Log.i(TAG, "onVrEnvironmentVerifyCompleted() Load config once");
            }
            else {
                Log.i(TAG, "onVrEnvironmentVerifyCompleted() Load config per key");
            }
        }
        else {
            Log.i(TAG, "onVrEnvironmentVerifyCompleted() Load config per key");
        }
    }

    /**
     * Called when the config data has been changed.
     * @param data The new config data of VR activity.
     */
    public void onConfigChanged(Bundle data) {
        Log.d(TAG, "onConfigChanged()");
        // This replaces the shared bundle for all instances. Passing null makes getConfigValue ask
        // the decorator for every key.
        VRBaseServiceConnector.mBundle = data;
    }

    /**
     * Get value from decorator.
     * @param key The key to request value.
     * @return Return the value from VRActivityDecorator.getConfigData() if the decorator exists, otherwise return null.
     */
    protected String getValueFromDecorator(String key) {
        String value = null;
        if (mDecorator != null) {
            value = mDecorator.getConfigData(key);
            Log.d(TAG, "getValueFromDecorator() key = " + key + " value = " + value);
        }
        return value;
    }

    /**
     * Get config data from mBundle.
     * @param key The key to request value.
     * @return Return the value from mBundle if the bundle exists, otherwise return null.
     */
    protected String getValueFromBundle(String key) {
        String value = null;
        if (mBundle != null) {
            // Bundle.getString gives null both for a missing key and for a value that is not a
            // String.
            value = mBundle.getString(key);
            Log.d(TAG, "getValueFromBundle() key = " + key + " value = " + value);
        }
        return value;
    }

    /** Get config data from mBundle. If this value is null or empty, it will request the value from getValueFromDecorator(). */
    protected String getConfigValue(String key) {
        // The bundle is checked first, and an empty string there counts as missing. The
        // decorator's answer is returned as is, so the result can still be null or empty.
        String value = getValueFromBundle(key);
        if (value == null || value.isEmpty()) {
            value = getValueFromDecorator(key);
        }
        return value;
    }
}
