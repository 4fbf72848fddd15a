/*
 * Declares the calls a VR platform implementation must accept from its host activity: lifecycle
 * steps including an extra post-pause step, touch and key dispatch, configuration and memory
 * notices, hooking of native or Unity render surfaces, a view to present, mirror-screen callbacks,
 * and overlay, fade, screenshot, screen recording and context-surface settings. Only the
 * signatures are fixed here; the order and effect of each call rest with the implementing class.
 */
package com.htc.vr.sdk;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

interface VRPlatformInterface {
    public void onCreate(Bundle savedInstanceState);
    public void onStart();
    public void onResume();
    public void onPause();
    public void onPostPause();
    public void onStop();
    public void onDestroy();

    public boolean dispatchTouchEvent(MotionEvent ev);
    public boolean onKeyDown(int keyCode, KeyEvent event);
    public boolean dispatchKeyEvent(KeyEvent event);

    public void onConfigChanged(Bundle extra);
    public void onLowMemory();

    public void hookNativeSurface(SurfaceView nativeGLSurfaceView);
    public void hookUnitySurface(SurfaceView unityGLSurfaceView);

    public void setPresentView(View view);

    public void closeVrActivity();
    public void onWindowFocusChanged(boolean hasFocus);
    public void registerMirrorScreenSettingCallback(VRMiracastConnector.Callback callback);

    public void onOverlayDestroy();
    public void setFadeOutEnable(int enable);
    public boolean takeScreenshot(int index);
    public boolean startScreenRecord(Surface surface, int index);
    public void stopScreenRecord();
    public void setUsingRenderBaseActivity(boolean enable);
    public void onVrEnvironmentVerifyCompleted(boolean success);
    public void setCustomContextSurfaceType(int type);
}
