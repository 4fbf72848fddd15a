/*
 * Adapts the activity lifecycle for the "WVR" platform type. Each callback goes to the superclass
 * and, while mUsingRenderBaseActivity is true, to a RenderBase. Display vsync is initialised in
 * onCreate, started in onResume and stopped in onPostPause; for the Unity custom surface type,
 * onPostPause is deferred. The native client is marked active on resume and inactive on pause.
 * onDestroy tears down the helpers and may kill the process. The static block loads the native
 * libraries behind setClientActive.
 */
package com.htc.vr.sdk.wvrvrplatform;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;

import com.htc.vr.sdk.JNIBridge;
import com.htc.vr.sdk.RenderBase;
import com.htc.vr.sdk.VRActivityDecorator;
import com.htc.vr.sdk.VRAndroidContext;
import com.htc.vr.sdk.VRDispVsync;
import com.htc.vr.sdk.VROverlayServiceManagerDecorator;
import com.htc.vr.sdk.VRPlatform;

public class WvrVRPlatform extends VRPlatform {

  /**
   * Static, so each new instance replaces the RenderBase seen by every instance; the constructor
   * always creates a fresh one.
   */
  private static RenderBase mRenderBase = null;
  private final String TAG = "Wvr_VRPlatform";
  private Context mContext;
  private VRDispVsync mVRDispVsync;
  private JNIBridge mJNIBridge = null;
  /**
   * When false, the lifecycle calls skip RenderBase. setPresentView, triggerClientReady, the
   * surface setters and the surface-type check in onPause use it regardless.
   */
  protected boolean mUsingRenderBaseActivity = true;

  public WvrVRPlatform(Context context, VRActivityDecorator decor) {
    this(context, decor, null);
  }

  public WvrVRPlatform(Context context, VRActivityDecorator decor, VRAndroidContext vrContext) {
    super(context, decor);
    Log.d(TAG, "Constructor");
    mContext = context;
    mRenderBase = null;
    mRenderBase = new RenderBase(mContext, vrContext);
    mVRDispVsync = new VRDispVsync(mContext);
    mJNIBridge = new JNIBridge(mContext);
    mVRPlatformType = "WVR";

    // Wraps the superclass's config connector; onResume notifies it after the native client is
    // marked active.
    mConnector = new VROverlayServiceManagerDecorator(mConfigServiceConnector);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.v(TAG, "mUsingRenderBaseActivity: " + mUsingRenderBaseActivity);
    super.onCreate(savedInstanceState);
    if (mUsingRenderBaseActivity)
      mRenderBase.onCreate(savedInstanceState);
    Log.d(TAG, "onCreate");
    mVRDispVsync.init();
  }

  @Override
  public void onStart() {
    super.onStart();
    if (mUsingRenderBaseActivity)
      mRenderBase.onStart();
    Log.d(TAG, "onStart");
  }

  public void onResume() {
    super.onResume();
    // Vsync starts before RenderBase resumes and before the native side is told the client is
    // active.
    mVRDispVsync.startinvalOnVsync();
    
    if (mUsingRenderBaseActivity)
      mRenderBase.onResume();
    Log.d(TAG, "onResume");
    setClientActive(true);

    if (mConnector != null) 
      mConnector.onVRActivityResume();
  }



  public void onWindowFocusChanged(boolean hasFocus) {
    if (mUsingRenderBaseActivity)
      mRenderBase.onWindowFocusChanged(hasFocus);
    Log.d(TAG, "onWindowFocusChanged");
  }

  @Override
  public void onPause() {
    super.onPause();
    if (mUsingRenderBaseActivity)
      mRenderBase.onPause();
    Log.d(TAG, "onPause");
    // Native call; it works only because the static block has already loaded the libraries.
    setClientActive(false);

    // For the Unity surface type, stopping vsync is postponed to onPostPause.
    if (mRenderBase.getCustomContextSurfaceType() == RenderBase.UNITY_CUSTOM_CONTEXTSURFACE_TYPE)
      Log.d(TAG, "The Unity type will stop vsync later in onPostPause.");
    else
      onPostPause();
  }

  /**
   * Public so that the Unity path can stop vsync after its own pause work; other surface types
   * reach it straight from onPause. It must run before onDestroy, which nulls mVRDispVsync.
   */
  public void onPostPause() {
    Log.d(TAG, "onPostPause");
    mVRDispVsync.stopinvalOnVsync();
  }

  @Override
  public void onStop() {
    // RenderBase stops before the superclass, the reverse of onStart's order.
    Log.d(TAG, "onStop");
    if (mUsingRenderBaseActivity)
      mRenderBase.onStop();
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // The process is killed by default; when RenderBase is in use, its onDestroy result decides,
    // so false keeps the process alive.
    boolean needKillProcess = true;
    super.onDestroy();
    if (mUsingRenderBaseActivity) {
      needKillProcess = mRenderBase.onDestroy();
    }
    Log.d(TAG, "onDestroy");
    if (mJNIBridge != null) {
      Log.d(TAG, "VRActivity clean JNIBridge");
      mJNIBridge = null;
    }
    if (mVRDispVsync != null) {
      Log.d(TAG, "VRActivity clean VRDispVsyncNative");
      mVRDispVsync.clean();
      mVRDispVsync = null;
    }
    if (needKillProcess) {
      Log.i(TAG, "killProcess " + android.os.Process.myPid());
      // killProcess ends this process, so nothing after it runs.
      android.os.Process.killProcess(android.os.Process.myPid());
    }
  }

  @Override
  public void onLowMemory() {
    Log.d(TAG, "onLowMemory");
    if (mUsingRenderBaseActivity)
      mRenderBase.onLowMemory();
  }

  public void closeVrActivity() {
    Log.d(TAG, "closeVrActivity");
    if (mUsingRenderBaseActivity)
      mRenderBase.closeVrActivity();
  }

  @Override
  public void onVrEnvironmentVerifyCompleted(boolean success) {
    Log.d(TAG, "onVrEnvironmentVerifyCompleted");
    super.onVrEnvironmentVerifyCompleted(success);
    if (mUsingRenderBaseActivity)
      mRenderBase.vrEnvironmentVerifyCompleted(success);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // The results of the superclass and of RenderBase are ignored; the event is always reported as
    // handled.
    super.dispatchKeyEvent(event);
    Log.d(TAG, "dispatchKeyEvent");
    if (mUsingRenderBaseActivity)
      mRenderBase.dispatchKeyEvent(event);

    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    boolean b = super.onKeyDown(keyCode, keyEvent);
    Log.d(TAG, " Get KeyEvent ");
    return b;
  }

  @Override
  public void triggerClientReady() {
    super.triggerClientReady();
    Log.d(TAG, "triggerClientReady()");

    // Check the HMD 6DoF state before signalling readiness.
    if (null != mJNIBridge) {
      mJNIBridge.checkHMD6DoF();
    }

    // Runs even when RenderBase lifecycle forwarding is off.
    mRenderBase.triggerClientReady();
  }

  @Override
  public void hookUnitySurface(SurfaceView surface) {
  }

  @Override
  public void setPresentView(View view) {
    mRenderBase.setPresentView(view);
  }

  @Override
  public void setUsingRenderBaseActivity(boolean state) {
    // Read on every lifecycle call, so changing it midway can, for example, let RenderBase see
    // onResume without an earlier onCreate.
    mUsingRenderBaseActivity = state;
  }

  @Override
  public void setCustomContextSurfaceType(int type) {
    mRenderBase.setCustomContextSurfaceType(type);
  }

  @Override
  public void hookNativeSurface(SurfaceView surface) {
    mRenderBase.hookNativeSurface(surface);
  }

  private final ContentObserver mVRDataContentObserver = new ContentObserver(null) {
    @Override
    public void onChange(boolean selfChange, Uri uri) {
      Log.i(TAG, "onChange uri = " + uri.toString());
    }
  };

  private native void setClientActive(boolean state);

  static {
    // Runs once, at class initialisation, before any instance can call setClientActive. A missing
    // library makes initialisation fail with UnsatisfiedLinkError.
    System.loadLibrary("vr_jni");
    System.loadLibrary("wvr_runtime");
  }
}
