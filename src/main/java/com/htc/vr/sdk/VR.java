package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.htc.vr.core.IVRAssetManager;
import com.htc.vr.core.InputMapper;
import com.htc.vr.core.InputMapperInterface;
import com.htc.vr.core.NopInputMapper;
import com.htc.vr.core.VRAssetManager;
import com.htc.vr.core.VRCompositor;
import com.htc.vr.core.VRCompositorManager;
import com.htc.vr.core.plugin.IInputMapper;
import com.htc.vr.sdk.svrvrplatform.SvrVRPlatform;
import com.htc.vr.sdk.wvrvrplatform.WvrVRPlatform;

/**
 * VR.java:VR全域類別
 */
public final class VR {

    static {
        // Both native libraries load when the class is first used, before any native method here
        // can be called; if either is missing the class fails to initialize.
        System.loadLibrary("vr_jni");
        System.loadLibrary("wvr_runtime");
    }

    /**
     * Kill Activity Reason: begin VR failed.
     */
    public static final int FINISH_ACTIVITY_BEGIN_VR_FAIL = 1;

    /**
     * Kill Activty Reason: watch dog.
     */
    public static final int FINISH_ACTIVITY_WATCHDOG_TIMEOUT = 2;

    /**
     * Kill Activty Reason: workaround for VirtualDisplay
     */
    public static final int FINISH_ACTIVITY_VIRTUALDISPLAY_WORKAROUND = 3;

    /**
     * 由OEM de app 主動呼叫 finish activity.
     * Kill Activty by OEM app.
     */
    public static final int FINISH_ACTIVITY_BY_OEM = 4;

    private static final String TAG = "VRCORE_VR";
    private Activity mOwner;
    private VRActivityDecorator mDecorator;
    private VRAndroidContext mVRContext;
    private DeferredVRPlatform mDeferredPlatform = new DeferredVRPlatform();
    /**
     * Calls made before the client connects go to the deferred platform, and onConnected replays
     * them on the real platform once it exists.
     */
    VRPlatformInterface mVRPlatform = mDeferredPlatform;
    private VRAudioManager mVRAudioManager;

    private ComponentBridge mComponentBridge;

    private boolean mVrEnvironmentVerifyCompleted = false;

    /**
     * Set by finishOnUiThread or onFinishActivity, logged when the process is killed, then reset
     * to 0.
     */
    private int mKillReason = 0;

    /**
     * Native instance handle; it stays 0 until onCreate, so finalize can pass 0 if onCreate never
     * ran.
     */
    private long mVRInstnacePtr = 0;

    private InputMapperInterface mInputMapper;

    private boolean mbSVRPlatform;

    public interface OnRuntimeEventListener {
        /**
         * VR環境檢測完成 (VR HMD硬體檢測)
         */
        public void onVrEnvironmentVerifyCompleted(boolean hmdQualified);

        /**
         * core剛啟動，還沒進入native控制前
         */
        public void onNativeReady();

        /**
         * VR Core's configuration bundle information.
         * This includes info like system language, display resolution,
         * IPD, and so on.
         *
         * The information will be changed when various events occur,
         * such as user changed display resolution.
         */
        public void onConfigChanged(Bundle configuration);

    }
    private OnRuntimeEventListener mOnRuntimeEventListener = null;
    public VR(Activity owner) {
        Log.i(TAG, "[CheckPoint_A] VR class: start (constructor)");
        mOwner = owner;
        //檢查platform類型
        mbSVRPlatform = nativeIsSupportSvr();
        Log.i(TAG, "IsSupportSVR:"+mbSVRPlatform);

        mDecorator = new VRActivityComplexDecorator(mOwner);
        mDecorator.setListener(mDecoratorListener);
        mVRAudioManager = new VRAudioManager(mOwner);
        Log.i(TAG, "VR class: end");
        // The input mapper starts as a no-op and is replaced only if the plugin dex loads in
        // onConnected.
        mInputMapper = new NopInputMapper(owner, null, null);
    }

    @Override
    protected void finalize() {
        // Releases the native instance made in onCreate; this runs on the finalizer thread, with
        // no ordering relative to onDestroy.
        nativeDelete(mVRInstnacePtr);
    }

    //VR SDK記錄狀態用
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate() start ("+mOwner.getApplicationContext().getPackageName()+")" + " 3.1.94 [Wed Mar 25 09:03:38 CST 2020]");
        // The native instance must exist before the decorator and platform are created, since they
        // may rely on it.
        mVRInstnacePtr = nativeCreate(mOwner);

        mDecorator.onCreate(savedInstanceState);
        mVRPlatform.onCreate(savedInstanceState);
        mVRAudioManager.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: end");
    }
    //VR SDK記錄狀態用
    public void setRequestedOrientation(int requestedOrientation) {
        Log.d(TAG, "setRequestedOrientation("+requestedOrientation+")");
    }
    //VR SDK記錄狀態用
    public void onStart() {
        Log.i(TAG, "onStart() start ("+mOwner.getApplicationContext().getPackageName()+")" + " " + BuildConfig.VERSION_NAME);
        mDecorator.onStart();
        mVRPlatform.onStart();
        mVRAudioManager.onStart();
        if (mComponentBridge != null) {
            mComponentBridge.onStart();
        }
        Log.i(TAG, "onStart() end");
    }
    //VR SDK記錄狀態用
    public void onResume() {
        Log.i(TAG, "onResume() start ("+mOwner.getApplicationContext().getPackageName()+")" + " " + BuildConfig.VERSION_NAME);
        mDecorator.onResume();
        mVRPlatform.onResume();
        mVRAudioManager.onResume();
        Log.i(TAG, "onResume() end");
    }

    //VR SDK記錄狀態用
    public void onPause() {
        Log.i(TAG, "onPause() start ("+mOwner.getApplicationContext().getPackageName()+")" + " " + BuildConfig.VERSION_NAME);
        // Here the platform pauses before the decorator, the reverse of the order used in
        // onResume.
        mVRPlatform.onPause();
        mDecorator.onPause();
        mVRAudioManager.onPause();
        Log.i(TAG, "onPause() end");
    }

    //VR SDK記錄狀態用
    public void onPostPause() {
        Log.i(TAG, "onPostPause() start ("+mOwner.getApplicationContext().getPackageName()+")" + BuildConfig.VERSION_NAME);
        mVRPlatform.onPostPause();
    }

    //VR SDK記錄狀態用
    public void onStop() {
        Log.i(TAG, "onStop() start ("+mOwner.getApplicationContext().getPackageName()+")" + " " + BuildConfig.VERSION_NAME);

        // Please don't change the destroy order
        mVRPlatform.onStop();
        mDecorator.onStop();
        mVRAudioManager.onStop();
        if (mComponentBridge != null) {
            mComponentBridge.onStop();
        }
        Log.i(TAG, "onStop() end");
    }
    //VR SDK記錄狀態用
    public void onDestroy() {
        Log.i(TAG, "onDestroy() (" + mOwner.getApplicationContext().getPackageName() + ")" + " " + BuildConfig.VERSION_NAME);
        mVRPlatform.onOverlayDestroy();
        mVRPlatform.onDestroy();
        mDecorator.onDestroy();
        mVRAudioManager.onDestroy();
        // The kill is only posted to the UI thread, so the component bridge below is closed before
        // the process actually dies.
        killOnUiThread();

        if (mComponentBridge != null) {
            mComponentBridge.close();
            mComponentBridge = null;
        }
    }
    //VR SDK記錄狀態用
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged() (" + mOwner.getApplicationContext().getPackageName() + ")" + " " + BuildConfig.VERSION_NAME);
        Log.i(TAG, "new " + newConfig);
    }
    //VR SDK記錄狀態用
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged " + hasFocus);
        mVRPlatform.onWindowFocusChanged(hasFocus);
    }
    //VR SDK記錄狀態用
    public void onLowMemory() {
        Log.v(TAG, "onLowMemory");
        mVRPlatform.onLowMemory();
    }
    protected void informStop() {
        Log.v(TAG, "informStop() start (" + mOwner.getApplicationContext().getPackageName() + ")");

        // Please don't change the destroy order
        mVRPlatform.onStop();
        mDecorator.onStop();
        // Runs stop and destroy together for the platform and decorator only; the audio manager
        // and component bridge are left alone.
        mVRPlatform.onDestroy();
        mDecorator.onDestroy();

        Log.v(TAG, "informStop() end");
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // A volume key press handled by the audio manager is reported as handled; any other event
        // goes on to the activity's normal key handling.
        return mVRAudioManager.dispatchKeyEvent(event);
    }
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mVRPlatform.dispatchTouchEvent(ev);
        return false;
    }

    /**
     * @see #getContext()
     * @hide not stable yet
     */
    private Display getTargetDisplay() {
        Display[] displays = ((DisplayManager)mOwner.getSystemService(Context.DISPLAY_SERVICE)).getDisplays(
                DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (displays.length > 0) {
            for (Display display : displays) {
                // Chooses the first presentation display whose name contains "Overlay" or "HDMI";
                // otherwise the activity's default display is used.
                if (display.getName().contains("Overlay") || display.getName().contains("HDMI")) {
                    return display;
                }
            }
        }
        return mOwner.getWindowManager().getDefaultDisplay();
    }

    /**
     * Returns the Context of Runtime.
     *
     * The WVR SDK library and all its underlying services and
     * objects will use the returned context as a base context
     * for its operations.
     *
     * @return Returns VR Runtime's context.
     */
    public Context getContext() {
        return mOwner;
    }

    public void closeVrActivity() {
        // A VRActivity closes itself, which allows a fade out; any other owner is closed directly
        // by the platform.
        if (mOwner instanceof VRActivity) {
            ((VRActivity)mOwner).closeVrActivity();
        } else {
            Log.d(TAG, "[FadeOut] close activity - mOwner is NOT instance of VRActivity (No fade out)");
            mVRPlatform.closeVrActivity();
        }
    }

    /**
     * @hide not stable yet
     */
    public void onVrEnvironmentVerifyCompleted(boolean hmdQualified) {
        Log.d(TAG, "onVrEnvironmentVerifyCompleted");
        mVRPlatform.onVrEnvironmentVerifyCompleted(hmdQualified);
        if (mOnRuntimeEventListener != null)
            mOnRuntimeEventListener.onVrEnvironmentVerifyCompleted(hmdQualified);
    }

    /**
     * @hide not stable yet
     */
    public void onNativeReady() {
        if (mOnRuntimeEventListener != null) {
            Log.d(TAG, "onNativeReady");
            mOnRuntimeEventListener.onNativeReady();
        }
    }

    /**
     * @hide not stable yet
     */
    public void killOnUiThread() {
        Log.i(TAG, "killOnUiThread");
        mOwner.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "killOnUiThread() kill itself ("+mOwner.getApplicationContext().getPackageName()+")"+" "+mKillReason);
                // The reason is cleared before the kill so that it is logged only once.
                mKillReason = 0;
                Process.killProcess(Process.myPid());
            }
        });
    }

    /**
     * @hide not stable yet
     */
    public static boolean isApkDebuggable(Context context) {
        try {
            ApplicationInfo appinfo = context.getApplicationInfo();
            // True only when FLAG_DEBUGGABLE is set; any exception is logged and treated as not
            // debuggable.
            return (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch(Exception e) {
            Log.d(TAG,"isApkDebuggable "+ e);
        }
        return false;
    }

    public void finishOnUiThread(int killReason) {
        Log.i(TAG, "finishOnUiThread " + killReason);
        // The reason is stored before finish is posted, so it is set by the time the process is
        // killed in onDestroy.
        mKillReason = killReason;
        mOwner.runOnUiThread(new Runnable() {
            public void run() {
                mOwner.finish();
            }
        });
    }

    private final VRActivityDecorator.Listener mDecoratorListener = new VRActivityDecorator.Listener() {

        /**
         * The callback invoked when the VR environment verification completed.
         * <p>
         * The VR environment verification is used to determine if the
         * VR environment is properly setup.
         * </p>
         *
         * @param externalHmdConnected True for HMD is externally connected.
         */
        @Override
        public void onServerReady(boolean externalHmdConnected) {

            Log.d(TAG, "onServerReady, hasExternalDisplay = " + externalHmdConnected
                        + " mVrEnvironmentVerifyCompleted = " + mVrEnvironmentVerifyCompleted);

            callOnVrEnvironmentVerifyCompleted(externalHmdConnected);
        }

        private void callOnVrEnvironmentVerifyCompleted(boolean result) {
            // Guards so verification completion is delivered at most once, even if the server
            // reports ready again.
            if (!mVrEnvironmentVerifyCompleted) {
                mVrEnvironmentVerifyCompleted = true;
                if (mOwner instanceof VRActivity) {
                    ((VRActivity) mOwner).onVrEnvironmentVerifyCompleted(result);
                } else {
                    onVrEnvironmentVerifyCompleted(result);
                }
            }
        }

        @Override
        public void onConnected() {
            Log.d(TAG, "client decorator connected");

            mVRContext = new VRAndroidContext(mDecorator.getClientConfiguration(), mDecorator.getVRClient());

            Log.i(TAG, "clientConfiguration=" + mVRContext.getClientConfiguration());

            // The context is made current before the platform is built, since the platform is
            // constructed with it.
            mVRContext.makeCurrent();

            if (mDecorator.getVRClient() != null) {
                mComponentBridge = new ComponentBridge(mDecorator.getVRClient());
            }

            VRPlatform vrPlatform = null;
            if (mbSVRPlatform) {
                vrPlatform = new SvrVRPlatform(mOwner, mDecorator);
            } else {
                vrPlatform = new WvrVRPlatform(mOwner, mDecorator, mVRContext);
            }

            // The field is switched before the deferred calls are replayed, so calls made during
            // the replay go straight to the real platform.
            mVRPlatform = vrPlatform;
            mDeferredPlatform.execute(vrPlatform);
            Log.i(TAG, "VRCameraManager use older path ++  ");
            if (!mbSVRPlatform) {
                mVRContext.setCameraManager(mDecorator.getCameraManager());
            }

            // This runs on both platform types; for SVR the camera manager is whatever the context
            // already holds, because the decorator's one is not set.
            VRClientCameraManager.initVRCameraManager(mOwner, mVRContext.getCameraManager());
            VRClientCameraManager.getVRCameraManager().initCameraResource();
            VRClientCameraManager.getVRCameraManager().onServiceConnected();
            // Check whether getAssetManager enabled or not
            IVRAssetManager assetManager = mDecorator.getAssetManager();
            if (assetManager != null) {
                VRAssetManager vrAssetManager = new VRAssetManager(assetManager);
                mVRContext.setAssetManager(vrAssetManager);
                DexManager dexManager = new DexManager(mOwner, vrAssetManager);
                mVRContext.setDexManager(dexManager);
                // The plugin is loaded only when the decorator provides an asset manager.
                ClassLoader cl = mVRContext.getDexManager().load("dex/vr.plugin.client.dex");
                try {
                    Class<?> clazz = cl.loadClass("com.htc.vr.core.plugin.InputMapperPlugin");
                    IInputMapper inputMapperPlugin = (IInputMapper)clazz.newInstance();
                    mInputMapper = new InputMapper(mOwner, inputMapperPlugin,
                        mDecorator.getPluginModule("InputMapper"));
                 } catch (Exception e) {
                     Log.e(TAG, "failed to load com.htc.vr.core.plugin.InputMapperPlugin from dex/vr.plugin.client.dex");
                     Log.e(TAG, "failed to load input mapping plugin.", e);
                }
             }
            mVRContext.setCompositorManager(mDecorator.getCompositorManager());
            mVRContext.getCompositorManager().subscribeListener(mCompositorListener);
        }

        @Override
        public void onRequestScreenshot(int fileType) {
            Log.d(TAG, "onRequestScreenshot, type = " + fileType);

            // mVRPlatform is never set to null in the code shown, so this check only guards
            // against a later change.
            if (mVRPlatform == null) {
                Log.d(TAG, "request screenshot failed. platform inst invalid.");
                return;
            }

            // When the platform cannot take the screenshot, null is sent on a new thread so the
            // requester still gets a reply without blocking this callback.
            if (!mVRPlatform.takeScreenshot(fileType)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mDecorator.sendScreenshot(null);
                    }
                }).start();
            }
        }

        @Override
        public boolean onStartScreenRecord(Surface surface, int type) {
            Log.d(TAG, "onStartScreenRecord, type = " + type);

            if (mVRPlatform == null) {
                Log.d(TAG, "start screen record failed. platform inst invalid.");
                return false;
            }

            return mVRPlatform.startScreenRecord(surface, type);
        }

        @Override
        public boolean onStopScreenRecord() {
            Log.d(TAG, "onStopScreenRecord");

            if (mVRPlatform == null) {
                Log.d(TAG, "stop screen record failed. platform inst invalid.");
                return false;
            }

            mVRPlatform.stopScreenRecord();
            return true;
        }

        @Override
        public void onConfigChanged(Bundle configData) {
            if (mOwner instanceof VRActivity) {
                ((VRActivity) mOwner).onConfigChanged(configData);
            } else {
                VR.this.onConfigChanged(configData);
            }
        }

        @Override
        public void onNativeReady() {
            if (mOwner instanceof VRActivity) {
                ((VRActivity) mOwner).onNativeReady();
            } else {
                VR.this.onNativeReady();
            }
        }

        @Override
        public void onFinishActivity() {
            Log.d(TAG, "onFinishActivity");
            // Marks the close as requested by the OEM app before the activity closes, so the kill
            // log shows that reason.
            mKillReason = FINISH_ACTIVITY_BY_OEM;
            closeVrActivity();
        }
    };

    private VRCompositorManager.Listener mCompositorListener = new VRCompositorManager.Listener() {

        @Override
        public void onCompositorAvailable(VRCompositor compositor) {
            Log.d(TAG, "onCompositorAvailable: compositor=" + compositor);

            // The compositor and its double-wide renderer are stored on the context; this assumes
            // onConnected has already created mVRContext.
            mVRContext.setCompositor(compositor);

            DoubleWideRenderer doubleWideRenderer = new DoubleWideRenderer(compositor);

            mVRContext.setDoubleWideRenderer(doubleWideRenderer);
        }

        @Override
        public void onCompositorUnavailable(VRCompositor compositor) {
            Log.d(TAG, "onCompositorUnavailable: compositor=" + compositor);
            DoubleWideRenderer doubleWideRenderer = mVRContext.getDoubleWideRenderer();
            if (doubleWideRenderer != null) {
                mVRContext.setDoubleWideRenderer(null);
                doubleWideRenderer.release();
            }
        }
    };

    /**
     * 取得手把的模型檔案
     * @hide not stable yet
     */
    public AssetFileDescriptor getControllerModelFileDescriptor(int controller) {
        return mDecorator.getControllerModelFileDescriptor(controller);
    }

    /**
     * get a VR Core specific configuration data.
     * This shall return string type configuration.
     *
     * @param key a string key used to access the specific configuration
     * @return The VR core configuration value as string type.
     */
    public String getConfigData(String key) {
        return mDecorator.getConfigData(key);
    }

    /**
     * get a VR Core specific configuration data.
     * This shall return bundle object configuration.
     *
     * @param key a string key used to access the specific configuration
     * @return The VR core configuration value as a bundle.
     * @hide not stable yet
     */
    public Bundle getConfigBundle(String key) {
        return mDecorator.getConfigBundle(key);
    }

    /**
     * This is used to notify VR Core that VR Runtime configuration has changed.
     * @param configData bundle data of configuration changes
     * @hide not stable yet
     */
    public void onConfigChanged(Bundle configData) {
        if (mVRPlatform == null) {
            Log.d(TAG, "notify config changed failed. platform inst invalid.");
            return;
        }

        mVRPlatform.onConfigChanged(configData);
        if (mOnRuntimeEventListener != null) {
            mOnRuntimeEventListener.onConfigChanged(configData);
        }
    }

    /**
     * Register a callback to be invoked when VR runtime status changed.
     * @param listener callback implementation to receive events
     * @hide not stable yet
     */
    public void setRuntimeEventListener(OnRuntimeEventListener listener) {
        mOnRuntimeEventListener = listener;
    }

    /**
     * The function used to wait fade out for VR activity duration.
     * <p>
     * The caller will start the Activity in function.
     * </p>
     * <p>
     * <pre>{@code
     * doVRStartActivity(){
     *      // doing some thing in function
     *      runVRActivity();
     * }
     * }</pre>
     * </p>
     * @param runnable the Runnable that contains the code to execute.
     * @hide not stable yet
     */
    public void doVRStartActivity(Runnable runnable) {
        // Animation type 1 is used both to read the duration and to enable the fade.
        int animType = 1;
        int duration = VRPlatform.getFadeOutDuration(animType);
        // A fade is enabled only for durations above 1 ms, but the runnable is still delayed by
        // the full duration, which is 0 or 1 ms when there is no fade.
        if (duration > 1) {
            VRPlatform.setFadeOutEnableStatic(animType);
        } else {
            Log.d(TAG, "[FadeOut] have NOT to show fade out animation");
        }

        // A new Handler on the calling thread's looper is made on each call, so this must be
        // called from a thread that has a looper.
        mFadeOutHandler = new Handler();
        mFadeOutHandler.postDelayed(runnable, duration);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is always reported as consumed.
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }

    private Handler mFadeOutHandler;
    public void setPresentView(View view) {
        mVRPlatform.setPresentView(view);
    }

    public void setUsingRenderBaseActivity(boolean useRenderBase) {
        mVRPlatform.setUsingRenderBaseActivity(useRenderBase);
    }

    public void setCustomContextSurfaceType(int customContextSurfaceType) {
        mVRPlatform.setCustomContextSurfaceType(customContextSurfaceType);
    }
    public boolean IsSVRPlatform() {
        return mbSVRPlatform;
    }

    private native boolean nativeIsSupportSvr();
    private native long nativeCreate(Activity owner);
    private native void nativeDelete(long instace);
}
