/*
 * Every lifecycle, config and client-ready event ends in update(), which re-reads the mirror
 * setting and reconciles the external display. The connector keeps three pieces of state: whether
 * the activity is resumed, whether the client is ready, and the last mirror type seen. update
 * tells the callback when the type changes. It then blanks, shows or hides the display, and only
 * shows or hides when the display's current state differs or the type has changed. The display
 * exists only after onCreate; before that, update still tracks the type and fires the callback.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Mirrors the VR output to a cast (non-HDMI) presentation display as the runtime configuration
 * asks: config key "mirror_screen" holds one of VRPlatform.MIRROR_SCREEN_* (off when missing).
 * The mirror runs while the activity is resumed and the client is ready; before the client is
 * ready the display is kept blank.
 */
public class VRMiracastConnector extends VRBaseServiceConnector {
    private static final String TAG = "VRMiracastConnector";
    static final String MIRROR_SCREEN_KEY = "mirror_screen";

    /** Told when the configured mirror-screen type changes. */
    public interface Callback {
        void onMirrorScreenSettingChanged(int type);
    }

    private VRShowOnExternalDisplay mExternalDisplay;
    private Callback mCallback;
    /**
     * Starts at off, so a first read of off or of a missing value does not fire the callback.
     */
    private int mMirrorType = VRPlatform.MIRROR_SCREEN_OFF;
    private boolean mResumed = false;
    /**
     * Set only by triggerClientReady and not cleared afterwards.
     */
    private boolean mClientReady = false;

    public VRMiracastConnector(VRActivityDecorator decorator) {
        mDecorator = decorator;
    }

    public void registerCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        mOwner = activity;
        mExternalDisplay = new VRShowOnExternalDisplay(activity);
    }

    @Override
    public void onVRActivityResume() {
        mResumed = true;
        update();
    }

    @Override
    public void onVRActivityPause() {
        mResumed = false;
        update();
    }

    @Override
    public void onDestroy() {
        // Clearing the resumed flag lets update hide a display that is still showing.
        mResumed = false;
        update();
    }

    @Override
    public void onVrEnvironmentVerifyCompleted(boolean under_whitelist) {
        super.onVrEnvironmentVerifyCompleted(under_whitelist);
        update();
    }

    @Override
    public void onConfigChanged(Bundle data) {
        super.onConfigChanged(data);
        update();
    }

    @Override
    public void triggerClientReady() {
        mClientReady = true;
        update();
    }

    private void update() {
        int type = VRPlatform.MIRROR_SCREEN_OFF;
        try {
            String value = getConfigValue(MIRROR_SCREEN_KEY);
            // A missing or empty value means off; " 2 " parses to 2 after trim.
            if (value != null && !value.isEmpty()) {
                type = Integer.parseInt(value.trim());
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "mirror_screen is not a number: " + e);
        }
        boolean changed = type != mMirrorType;
        if (changed) {
            Log.d(TAG, "mirror screen type " + mMirrorType + " -> " + type);
            mMirrorType = type;
            if (mCallback != null) {
                mCallback.onMirrorScreenSettingChanged(type);
            }
        }
        // The callback above has already fired even when onCreate has not yet created the display.
        if (mExternalDisplay == null) {
            return;
        }
        boolean mirror = mResumed && mMirrorType != VRPlatform.MIRROR_SCREEN_OFF;
        // The display is blank only while mirroring is wanted and the client is not ready; every
        // other call passes false and clears the blank.
        mExternalDisplay.showBlank(mirror && !mClientReady);
        if (mirror && mClientReady) {
            // The display is shown again after a type change so the new type applies. For example,
            // 1 changing to 2 while resumed and ready calls show(true, 2) even though the display
            // is already showing.
            if (changed || !mExternalDisplay.isShow()) {
                mExternalDisplay.show(true, mMirrorType);
            }
        } else if (mExternalDisplay.isShow()) {
            mExternalDisplay.show(false);
        }
    }
}
