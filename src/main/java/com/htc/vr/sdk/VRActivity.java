/*
 * Hosts the VR instance: it is created in onCreate, and every lifecycle, focus, memory,
 * configuration and input callback is passed on to it. mVR is only set in onCreate, so each
 * forwarding method expects onCreate to have run first. While starting and resuming, the framework
 * callback runs before VR. While pausing, stopping and destroying, VR runs first, and pause adds
 * onPostPause after the framework call. The runtime-facing entry points below pass their arguments
 * straight to VR, and closeVrActivity delays finish by the configured fade-out.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The VR activity: owns the VR instance and forwards its lifecycle and input to it.
 */
public class VRActivity extends Activity {
    private static final String TAG = "VRActivity";
    /**
     * Null until onCreate.
     */
    private VR mVR;

    /**
     * The VR instance of this activity, for its runtime queries and helpers.
     */
    public VR getVR() {
        return mVR;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVR = new VR(this);
        mVR.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mVR.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVR.onResume();
    }

    @Override
    protected void onPause() {
        mVR.onPause();
        super.onPause();
        mVR.onPostPause();
    }

    @Override
    protected void onStop() {
        mVR.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mVR.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mVR.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mVR.onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mVR.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // VR sees the key first; when it returns true, the activity's normal dispatch is skipped.
        return mVR.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return mVR.dispatchTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    /**
     * Closes the activity after the close fade-out, when one is configured.
     */
    public void closeVrActivity() {
        int duration = VRPlatform.getFadeOutDuration(VRPlatform.FADEOUT_TYPE_CLOSEACTIVITY);
        // The fade-out is enabled only for durations above 1 ms. With 0 or 1, finish is still
        // posted after that delay but without the fade.
        if (duration > 1) {
            VRPlatform.setFadeOutEnableStatic(VRPlatform.FADEOUT_TYPE_CLOSEACTIVITY);
        }
        Log.d(TAG, "[FadeOut] close activity after " + duration + " ms");
        // Posted to the main looper so finish runs on the UI thread, for example 500 ms later when
        // the duration is 500.
        new Handler(getMainLooper()).postDelayed(this::finish, duration);
    }

    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        mVR.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
    }

    public void onConfigChanged(Bundle configuration) {
        mVR.onConfigChanged(configuration);
    }

    public void onNativeReady() {
        mVR.onNativeReady();
    }
}
