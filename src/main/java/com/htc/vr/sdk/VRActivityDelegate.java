/*
 * Forwards an Activity's lifecycle, input and window callbacks to an ActivityDelegate supplied by
 * the client module, plus a few VR-specific calls. The delegate is created lazily through
 * ClientModuleLoader. Only the two onCreate overloads, onWindowAttributesChanged and
 * setCustomContextSurfaceType create it; every other method dereferences mDelegate directly and
 * throws NullPointerException if none of those has run yet. Each forwarder returns exactly what
 * the delegate returns.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.htc.vr.client.abi.ActivityDelegate;
import com.htc.vr.client.abi.ClientModule;
import com.htc.vr.client.bootstrap.BuildConfig;

import java.util.concurrent.CompletableFuture;

public final class VRActivityDelegate {
    private String TAG = VRActivityDelegate.class.getSimpleName();
    private Activity mActivity;
    /**
     * Null until createDelegate runs; set once and never replaced.
     */
    private ActivityDelegate mDelegate;

    public VRActivityDelegate(Activity activity) {
        mActivity = activity;
    }

    /**
     * Idempotent: returns at once when a delegate already exists, so callers may invoke it before
     * every use.
     */
    private void createDelegate() {
        if (mDelegate != null) return;

        String packageName = mActivity.getPackageName();
        Logger.version("(client host)   " + packageName + ": " + BuildConfig.VERSION_NAME);

        // The Activity is passed as the context, but the loader keeps only its application
        // context, so one loader serves every activity in the process until it is reset.
        ClientModuleLoader loader = ClientModuleLoader.getInstance(mActivity);
        // load() builds and starts the module on first use and returns the cached module
        // afterwards.
        ClientModule module = loader.load();
        String versionName = module.getVersionName();
        Logger.version("(client module) " + packageName + ": " + versionName);

        // The delegate is bound to this activity by passing mActivity to the module.
        mDelegate = module.createActivityDelegate(mActivity);
    }
    /**
     * Input dispatch methods pass the module's boolean straight back, so the activity's own
     * handling depends on what the module reports.
     */
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return mDelegate.dispatchGenericMotionEvent(event);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return mDelegate.dispatchKeyEvent(event);
    }

    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return mDelegate.dispatchKeyShortcutEvent(event);
    }

    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return mDelegate.dispatchPopulateAccessibilityEvent(event);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return mDelegate.dispatchTouchEvent(event);
    }

    public boolean dispatchTrackballEvent(MotionEvent event) {
        return mDelegate.dispatchTrackballEvent(event);
    }

    public void onAttachedToWindow() {
        mDelegate.onAttachedToWindow();
    }

    public void onBackPressed() {
        mDelegate.onBackPressed();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        mDelegate.onConfigurationChanged(newConfig);
    }

    /**
     * Creates the delegate before forwarding, so this overload can be the first call on the
     * wrapper.
     */
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        createDelegate();
        mDelegate.onCreate(savedInstanceState, persistentState);
    }

    public void onDetachedFromWindow() {
        mDelegate.onDetachedFromWindow();
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        return mDelegate.onGenericMotionEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mDelegate.onKeyDown(keyCode, event);
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return mDelegate.onKeyLongPress(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mDelegate.onKeyUp(keyCode, event);
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return mDelegate.onKeyMultiple(keyCode, repeatCount,event);
    }

    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        return mDelegate.onKeyShortcut(keyCode, event);
    }

    public void onLowMemory() {
        mDelegate.onLowMemory();
    }

    /**
     * Does not create the delegate; it must follow an onCreate or another creating call.
     */
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        mDelegate.onPostCreate(savedInstanceState, persistentState);
    }
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        mDelegate.onRestoreInstanceState(savedInstanceState, persistentState);
    }
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        mDelegate.onSaveInstanceState(outState, outPersistentState);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return mDelegate.onTouchEvent(event);
    }

    public boolean onTrackballEvent(MotionEvent event) {
        return mDelegate.onTrackballEvent(event);
    }

    public void onTrimMemory(int level) {
        mDelegate.onTrimMemory(level);
    }

    public void onUserInteraction() {
        mDelegate.onUserInteraction();
    }

    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        // Also creates the delegate, so a window attribute change arriving before onCreate still
        // reaches the module.
        createDelegate();
        mDelegate.onWindowAttributesChanged(params);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        mDelegate.onWindowFocusChanged(hasFocus);
    }

    public void onCreate(Bundle savedInstanceState) {
        createDelegate();
        mDelegate.onCreate(savedInstanceState);
    }

    /**
     * Forwards only; mDelegate is kept, so later calls still reach the same delegate.
     */
    public void onDestroy() {
        mDelegate.onDestroy();
    }

    public void onNewIntent(Intent intent) {
        mDelegate.onNewIntent(intent);
    }

    public void onPause() {
        mDelegate.onPause();
    }

    public void onPostCreate(Bundle savedInstanceState) {
        mDelegate.onPostCreate(savedInstanceState);
    }

    public void onPostResume() {
        mDelegate.onPostResume();
    }

    public void onRestart() {
        mDelegate.onRestart();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mDelegate.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        mDelegate.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        mDelegate.onSaveInstanceState(outState);
    }

    public void onStart() {
        mDelegate.onStart();
    }

    public void onStop() {
        mDelegate.onStop();
    }

    public void onUserLeaveHint() {
        mDelegate.onUserLeaveHint();
    }

    public void postPause() {
        mDelegate.postPause();
    }

    /**
     * Configuration lookups are answered entirely by the module's delegate, keyed by name or
     * group.
     */
    public String getConfigData(String name) {
        return mDelegate.getConfigData(name);
    }

    public Bundle getConfigBundle(String group) {
        return mDelegate.getConfigBundle(group);
    }

    /**
     * Returns the module's future unchanged; the caller decides whether to wait on it.
     */
    public CompletableFuture<Boolean> supportExternalDisplay() {
        return mDelegate.supportExternalDisplay();
    }

    public void setVRPresentView(View view) {
        mDelegate.setVRPresentView(view);
    }

    public void setCustomContextSurfaceType(int surfaceType) {
        // Creates the delegate first, so the surface type can be set before onCreate.
        createDelegate();
        mDelegate.setCustomContextSurfaceType(surfaceType);
    }

    public boolean hookRequestedOrientation(int screenMode) {
        return mDelegate.hookRequestedOrientation(screenMode);
    }

    public void informStop() {
        mDelegate.informStop();
    }

    public void resyncWindow() {
        mDelegate.resyncWindow();
    }

    public void hookSurface(SurfaceView surface) {
        mDelegate.hookSurface(surface);
    }

    /**
     * The runnable is handed to the delegate, which decides when or whether it runs.
     */
    public void doVRStartActivity(Runnable runnable) {
        mDelegate.doVRStartActivity(runnable);
    }

    /**
     * Forwards only; like the other non-creating calls it needs the delegate to exist.
     */
    public void closeVrActivity() {
        mDelegate.closeVrActivity();
    }
}
