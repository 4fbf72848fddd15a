/*
 * Connects an Android activity's lifecycle to a native VR runtime, reached through static native
 * methods, and builds the screen layout that runtime draws into. The constructor stores the
 * activity and instance in static fields, and onCreate resets the shared state.
 * vrEnvironmentVerifyCompleted then picks mirror mode (content in the activity window) or
 * presentation mode (content on an external display) and starts the runtime, or defers the start
 * to onResume if the activity is paused. The static flags mIsPaused, mIsSurfaceReady, mHasFocus
 * and mIsInPause gate handlePause and handleResume, so pause and resume reach native code once per
 * transition. A main-thread command handler carries delayed tasks, retries and simple commands.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.opengl.GLES31;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.vr.sdk.tools.VrRecordAgent;

public class RenderBase {
    static final String TAG = "WVR_renderbase";

    /**
     * Posted by the first onPause after onCreate with a 2000 ms delay. A focus gain, handleResume
     * or onDestroy removes it, so a brief pause during startup never reaches native code.
     */
    private static Runnable mDelayedOnPause = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG,"really run RenderBase.handlePause() only in onPause()");
            handlePause();
        }
    };
    /**
     * Set by the constructor and again by onCreate after initialize clears it. Static methods such
     * as handleResume, sendMessage and getNativeSurface go through it, so they need a live
     * instance. handleNativeExit treats null as a sign that teardown has already run.
     */
    protected static RenderBase mSingleton = null;
    protected static Context mContext = null;
    /**
     * Refers to the same object as mContext. The constructor casts the context, so it must be an
     * Activity.
     */
    protected static Activity mActivity =null;
    protected static SurfaceView mSurface = null;
    protected static Display mVRDisplay = null;
    protected static Thread mVRThread = null;
    public static boolean mExitCalledFromJava;
    public static boolean mIsPaused, mIsSurfaceReady, mHasFocus, mIsInPause;
    private VrRecordAgent mVrRecordAgent;
    /**
     * Defaults to true until vrEnvironmentVerifyCompleted decides, so isPresentationModeEnable
     * reports true before verification. onResume also checks mVrEnvironmentVerifyCompleted, so the
     * default alone never starts a link connect.
     */
    private boolean mPresenationMode = true;
    private boolean mVrEnvironmentVerifyCompleted = false;
    private boolean mRuntimeReady = false;
    /**
     * Set when verification finishes while the activity is paused. onResume consumes it and clears
     * it, so the runtime starts exactly once.
     */
    private boolean mStartVrRuntimeOnResume = false;
    private VRSurfaceHolderCallback mSurfaceHolderCb = null;
    private ImageView mLoadingImage = null;
    private TextView mLoadingText = null;
    private Display mLinkDisplay = null;
    private VRPresentation mPresentation = null;
    private View mPresentView = null;
    /**
     * Retry budget for cancelled presentations. onResume resets it to 5 and each cancel takes one,
     * so there are at most five retries per resume before the error toast.
     */
    private int showPresentRetryCount = 5;
    private SurfaceView mExternalSurfaceView = null;
    //Custom context/surface types for engine integration.
    public static int NO_CUSTOM_CONTEXTSURFACE_TYPE = 0;
    /**
     * setCustomContextSurfaceType accepts the range from the first to the last of these values, 0
     * through 3, by comparing against the two ends.
     */
    public static int UNITY_CUSTOM_CONTEXTSURFACE_TYPE = 1;
    public static int NDK_CUSTOM_CONTEXTSURFACE_TYPE = 2;
    public static int UNREAL_CUSTOM_CONTEXTSURFACE_TYPE = 3;
    /**
     * Must be set before onCreate, which reads it to decide on native custom initialization.
     * startVrRuntime, closeVrActivity, getNativeSurface and onWindowFocusChanged also branch on
     * it.
     */
    protected int mCustomContextSurfaceType = NO_CUSTOM_CONTEXTSURFACE_TYPE;
    /**
     * True from onCreate until the first onPause or the first focus gain. While true, the next
     * onPause defers handlePause instead of calling it.
     */
    private boolean mDelayedFlag = false;
    /**
     * onResume posts this for 5 seconds while verification is pending. onPause and
     * vrEnvironmentVerifyCompleted remove it, so the toast appears only if a resumed activity
     * waits that long.
     */
    private Runnable mWaitVrEnvVerifyRunnable = new Runnable (){
        @Override
        public void run() {
            if(!mVrEnvironmentVerifyCompleted){
                Log.e(TAG,"[Error] ****Waiting VR environment verify for launch : over 5 sec*****");
                Toast.makeText(mContext, "Waiting VR environment verify for launch..", Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Posted after 100 ms by onResume and setPresentationModeLayout, and after 200 ms by the
     * presentation cancel retry. onPause removes it, so no presentation is shown while paused.
     */
    private Runnable mDelayedHandleLinkConnect = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG,"now start to call handleLinkConnect()");
            handleLinkConnect();
        }
    };
    public int getCustomContextSurfaceType(){
        return  mCustomContextSurfaceType;
    }

    public void setCustomContextSurfaceType(int type ) {
        // Example: type 4 or -1 logs a warning and stores 0, while type 2 is stored as is.
        if( type < NO_CUSTOM_CONTEXTSURFACE_TYPE || type > UNREAL_CUSTOM_CONTEXTSURFACE_TYPE){
            Log.w(TAG,"setCustomContextSurfaceType:" + type + " is invalid, using NO_CUSTOM_CONTEXTSURFACE_TYPE(0)");
            mCustomContextSurfaceType = NO_CUSTOM_CONTEXTSURFACE_TYPE;
            return;
        }
        mCustomContextSurfaceType = type;
    }
    /**
     * Hook the external surfaceView.
     * @param sv : unity/unreal 3d's surfaceView
     */
    public void hookNativeSurface(SurfaceView sv){
        Log.d(TAG,"hook the external surfaceview.");
        // startVrRuntime uses this view instead of creating a new SurfaceView for type 0, so it
        // takes effect only if set before verification completes.
        mExternalSurfaceView = sv;
    }

    /**
     * A Handler built with no looper argument binds to the looper of the thread that creates this
     * instance. It carries both command messages and delayed runnables.
     */
    Handler commandHandler = new VRCommandHandler();
    protected static final int COMMAND_USER = 0x00008000;
    static final int COMMAND_UNUSED = 2;
    /**
     * Only this command is acted on by VRCommandHandler; messages with any other arg1 are dropped
     * silently.
     */
    static final int COMMAND_SET_KEEP_SCREEN_ON = 5;

    /**
     * Dispatches on msg.arg1, which sendCommand fills in. The class is static, so it reaches the
     * activity only through the static getContext.
     */
    protected static class VRCommandHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Context context = RenderBase.getContext();
            if (context == null) {
                Log.e(TAG, "error handling message, getContext() returned null");
                return;
            }
            switch (msg.arg1) {
               case COMMAND_SET_KEEP_SCREEN_ON: {
                    // The cast relies on the constructor having required an Activity.
                    Window window = ((Activity) context).getWindow();
                    if (window != null) {
                        // Example: an obj of Integer 1 adds the flag, while Integer 0, null or a
                        // non-Integer such as Boolean.TRUE clears it.
                        if ((msg.obj instanceof Integer) && ((Integer) msg.obj).intValue() != 0) {
                            Log.i(TAG, "add WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON flag!");
                            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            Log.i(TAG, "clear WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON flag!");
                            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                }
                break;
            }
        }
    }
    /**
     * Resets the shared static state and runs from both onCreate and onDestroy. mHasFocus starts
     * as true so handleResume is not blocked before the first focus event arrives. The method
     * leaves mContext, mActivity and mVRDisplay untouched, and it clears mSingleton, so callers
     * must set it again.
     */
    public static void initialize()
    {
        mSingleton = null;
        mSurface = null;
        mVRThread = null;
        mExitCalledFromJava = false;
        mIsPaused = mIsSurfaceReady = false;
        mHasFocus = true;
        mIsInPause = false;
    }
    /**
     * Returns false so key events are not consumed here. Subclasses may override it.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }
    protected String[] getArguments() {
        return new String[0];
    }
    protected boolean onUnhandledMessage(int command, Object param) {
        return false;
    }
    private VRAndroidContext mVRContext;

    /**
     * Each construction overwrites the static context, activity and singleton, so the most
     * recently constructed instance is the one the static methods use.
     */
    public RenderBase(Context ctx, VRAndroidContext vrContext) {
        mContext = ctx;
        mActivity = (Activity)ctx;
        mSingleton = this;
        mVRContext = vrContext;
    }
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "mCustomContextSurfaceType: "+mCustomContextSurfaceType);
        Log.v(TAG, "Device: "+Build.DEVICE);
        Log.v(TAG, "Model: "+Build.MODEL);
        // For types 1 to 3 the native custom initialization runs before the static state is reset.
        // Type 0 calls nothing native here.
        if(mCustomContextSurfaceType == UNITY_CUSTOM_CONTEXTSURFACE_TYPE || mCustomContextSurfaceType == NDK_CUSTOM_CONTEXTSURFACE_TYPE || mCustomContextSurfaceType == UNREAL_CUSTOM_CONTEXTSURFACE_TYPE){
            Log.v(TAG, "onCreate: mCustomContextSurfaceType is " + mCustomContextSurfaceType + ", don't create WVR thread, just call nativeInit4CustomContextSurfaceType!");
            nativeInit4CustomContextSurfaceType(mCustomContextSurfaceType);
        }
        initialize();
        // Required because initialize just set mSingleton to null.
        mSingleton = this;
        Log.v(TAG, "onCreate(): " + mSingleton);
        setFPSBitmap();

        // Arms the 2-second deferred pause for the first onPause.
        mDelayedFlag = true;
    }
    public void onStart() {
        Log.v(TAG, "onStart()");
    }
    public void onResume() {
        Log.v(TAG, "onResume()");

        //Check VR runtime never run, then start it!
        if(mStartVrRuntimeOnResume){
            Log.d(TAG,"mStartVrRuntimeOnResume is true, call startVrRuntime");
            // Completes a start that verification deferred while the activity was paused. The flag
            // is cleared afterwards so the start is not repeated.
            startVrRuntime();
            mStartVrRuntimeOnResume = false;
        }
        // Clearing this lets later focus gains resume the runtime. handleResume itself checks only
        // mIsPaused, mIsSurfaceReady and mHasFocus.
        mIsInPause = false;
        showPresentRetryCount = 5;
        if(!mVrEnvironmentVerifyCompleted){
            Log.d(TAG,"Waiting VR environment verify begin! (5sec)");
            // Example: if verification has not completed 5000 ms after resume, the toast shows. An
            // earlier onPause or completion cancels it.
            commandHandler.postDelayed(mWaitVrEnvVerifyRunnable, 5000);
        }
        handleResume();

        Window window = mActivity.getWindow();
        if (window != null) {
            final View decor = window.getDecorView();
            // System UI flags are applied again on every resume.
            setImmersiveSticky(decor);
        }
        // A link connect is scheduled only after verification. Before that, startVrRuntime reaches
        // setPresentationModeLayout, which schedules its own connect.
        if(isPresentationModeEnable() && mVrEnvironmentVerifyCompleted){
            Log.d(TAG, "[onResume] VR layout type: Presentation");
            Log.d(TAG, "delay 100 ms to call handleLinkConnect()");
            commandHandler.postDelayed(mDelayedHandleLinkConnect,100);
        }else if(mVrEnvironmentVerifyCompleted){
            Log.d(TAG, "[onResume] VR layout type: Mirror");
        }
    }
    public void onPause() {
        Log.v(TAG, "onPause()");
        // Set first so that a focus gain arriving while paused is ignored and a verification
        // completing now defers startVrRuntime.
        mIsInPause = true;
        Log.d(TAG, "remove mDelayedHandleLinkConnect callback.");
        // Cancels any pending presentation connect so nothing is shown on the external display
        // while paused.
        commandHandler.removeCallbacks(mDelayedHandleLinkConnect);

        //The first pause after onCreate defers handlePause() by 2 seconds.
        if( mDelayedFlag ){
            Log.v(TAG, "call postDelayed for RenderBase.handlePause() only in onPause()");
            // Trace: if onCreate, then onPause, then a focus gain within 2000 ms, the focus gain
            // removes this and native code never pauses. Without a focus gain, handlePause runs
            // after 2 s. Every later onPause calls handlePause at once.
            commandHandler.postDelayed(mDelayedOnPause,2000);
            mDelayedFlag = false;
        }else{
            handlePause();
        }
        if(!mVrEnvironmentVerifyCompleted){
            // Stops the pending 5-second verification toast, which onResume posts again.
            commandHandler.removeCallbacks(mWaitVrEnvVerifyRunnable);
            Log.d(TAG,"Waiting VR environment verify end! (5sec)");
        }
    }
    public void onStop() {
        Log.v(TAG, "onStop()");
        // Dismissing here leaves mPresentation null, so the next handleLinkConnect builds a fresh
        // presentation.
        if(isPresentationModeEnable()){
            if(mPresentation != null){
                mPresentation.dismiss();
                mPresentation = null;
            }
        }
    }
    public boolean onDestroy() {
        Log.v(TAG, "onDestroy()");
        // Stop time shifting & recording
        getVrRecordAgent().stop();
        // Reports whether there was a VR thread to wait for.
        boolean result = false;
        // Finish the mVRThread
        Log.v(TAG, "call removeCallbacks");
        // Removes the deferred pause so it cannot run after nativeQuit.
        mSingleton.commandHandler.removeCallbacks(mDelayedOnPause);
        // Marks the exit as started from Java; initialize at the end resets it to false.
        mExitCalledFromJava = true;
        nativeQuit();
        // Now wait for the VR thread to quit
        mLinkDisplay = null;
        if (mVRThread != null) {
            Log.v(TAG, "Starting waiting for WVR thread");
            result = true;
            try {

                // Waits at most 1000 ms. If the thread is still running, the reference is cleared
                // anyway and the result stays true.
                mVRThread.join(1000);
            }
            catch (Exception e) {
                Log.v(TAG, "Problem stopping thread: " + e);
            }
            mVRThread = null;
            Log.v(TAG, "Finished waiting for WVR thread");
        }
        // Reinitialize the globals here, so they're ready for the next time the library is loaded
        initialize();
        // True only when mVRThread was non-null on entry.
        return result;
    }
    public void onLowMemory() {
        Log.v(TAG, "onLowMemory()");
        nativeLowMemory();
    }
    /**
     * Stops recording only; unlike onDestroy it neither quits the native side nor resets the
     * static state.
     */
    protected void onUnityDestroy(){
        // Stop time shifting & recording
        getVrRecordAgent().stop();
    }
    public void onWindowFocusChanged(boolean hasFocus) {

        Log.v(TAG, "onWindowFocusChanged(): " + hasFocus);
        mHasFocus = hasFocus;
        if (hasFocus ) {
            Log.v(TAG,"call commandHandler.removeCallbacks");
            // A focus gain cancels the deferred pause from the first onPause and clears
            // mDelayedFlag, so later pauses take effect immediately.
            commandHandler.removeCallbacks(mDelayedOnPause);
            mDelayedFlag = false;
            // Focus that arrives between onPause and onResume is ignored rather than resuming
            // native code.
            if (!mIsInPause) {
                handleResume();
                // The condition lists all four defined types, so every value the setter accepts
                // leads to a resync.
                if(mCustomContextSurfaceType == UNITY_CUSTOM_CONTEXTSURFACE_TYPE || mCustomContextSurfaceType == NO_CUSTOM_CONTEXTSURFACE_TYPE
                        || mCustomContextSurfaceType == NDK_CUSTOM_CONTEXTSURFACE_TYPE || mCustomContextSurfaceType == UNREAL_CUSTOM_CONTEXTSURFACE_TYPE){
                    Log.v(TAG, "mCustomContextSurfaceType is " + mCustomContextSurfaceType + ", call nativeResyncWindow()!");
                    // Runs after handleResume, so the native window is resynced once resume has
                    // been attempted.
                    nativeResyncWindow();
                }
            }else{
                Log.i(TAG, "mIsInPause is true and hasFocus is true, invalid state, ignore onWindowFocusChanged flow.");
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.v(TAG, "onConfigurationChanged() newConfig: " + newConfig);
    }
    private void setImmersiveSticky(View vw) {
        //For SDK 19.
        if (Build.VERSION.SDK_INT >= 19) {
            // Lays content out under the status and navigation bars and hides both. With the
            // sticky flag, a swipe shows the bars only briefly before they hide again.
            vw.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
    /**
     * Idempotent: it changes state only on the first call made while not paused with the surface
     * ready, and a second call does nothing.
     */
    public static void handlePause() {
        Log.v(TAG, "handlePause(): RenderBase.mIsPaused: " + mIsPaused + " RenderBase.mIsSurfaceReady: " + mIsSurfaceReady);
        // If the surface is not ready, nothing is paused and mIsPaused stays false, so a later
        // handleResume also does nothing.
        if (!mIsPaused && mIsSurfaceReady ) {
            mIsPaused = true;
            //Pause TimeWarp first.
            nativeATWPause();
            nativeOnPause();
        }
    }
    /**
     * Needs all three of paused, surface ready and focused; any other combination returns without
     * touching native code.
     */
    public static void handleResume() {
        Log.v(TAG, "handleResume(): RenderBase.mIsPaused: " + mIsPaused + " RenderBase.mIsSurfaceReady: " + mIsSurfaceReady + " RenderBase.mHasFocus: " + mHasFocus);
        if (mIsPaused && mIsSurfaceReady && mHasFocus) {
            Log.v(TAG,"call removeCallbacks, nativeATWResume, nativeResume");
            // Goes through mSingleton, so an instance must exist. Removing the deferred pause
            // keeps a stale pause from running after this resume.
            mSingleton.commandHandler.removeCallbacks(mDelayedOnPause);
            mIsPaused = false;
            //Resume TimeWarp first.
            nativeATWResume();
            nativeOnResume();
            // Gives the surface focus again so key input reaches it. mSurface is null for custom
            // types that do not create one.
            if(mSurface != null) {
                mSurface.setFocusable(true);
                mSurface.setFocusableInTouchMode(true);
                mSurface.requestFocus();
            }
        }
    }

    public static void handleNativeExit() {
        // Clearing the thread first means a later onDestroy has nothing to join. The activity is
        // not finished if initialize has already cleared mSingleton.
        mVRThread = null;
        // Already destroyed from the UI thread?
        if (mSingleton == null) {
            return;
        }
        // When native thread finished, finish the main activity.
        mActivity.finish();
    }

    /**
     * The command goes in arg1 and the parameter in obj. The return value is
     * Handler.sendMessage's, which is false when the handler's looper is exiting.
     */
    boolean sendCommand(int command, Object param) {
        Message msg = commandHandler.obtainMessage();
        msg.arg1 = command;
        msg.obj = param;
        return commandHandler.sendMessage(msg);
    }
    public static boolean sendMessage(int command, int param) {

        // The int is boxed so that VRCommandHandler's Integer check matches. Example:
        // sendMessage(COMMAND_SET_KEEP_SCREEN_ON, 1) adds the keep-screen-on flag.
        return mSingleton.sendCommand(command, Integer.valueOf(param));
    }
    public static boolean sendMessage(int command, Object param) {
        //Possible to be null reference on mSingleton
        return mSingleton.sendCommand(command, param);

    }
    public static Context getContext() {
        return mContext;
    }
    public Object getSystemServiceFromUiThread( final String serviceId ) {
        //Fetch the service on the UI thread and wait for the result.
        final Object sync = new Object();
        // Slot 0 holds the service and slot 1 is the done flag the waiting thread checks.
        final Object[] data = new Object[] { null, null };
        // The caller holds sync while posting, so the UI runnable cannot enter its own
        // synchronized block until wait releases the monitor. This makes notify come after wait.
        synchronized( sync ) {

            mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            synchronized( sync ) {
                                data[0] = mContext.getSystemService( serviceId );
                                data[1] = Boolean.TRUE;
                                sync.notify();
                            }
                        }
                    }
            );
            // Called on the UI thread, runOnUiThread runs the runnable at once and the reentrant
            // monitor lets it finish, so the flag is already set and wait, which would never be
            // notified, is skipped.
            if( data[1] == null ) {
                // wait for run completed.
                try {
                    sync.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // If the wait is interrupted, data[0] is returned as it stands and may still be null.
        return data[0];
    }
    /* Load a font into a GLES texture.  Returns the texture ID. */
    public int getFont() {
        // Avoid scaling in Bitmap source
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        // Decodes the font drawable from this package's resources.
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), com.htc.vr.R.drawable.font, options);
        if (bitmap == null) {
            Log.e(TAG, "Unable to get font Bitmap!");
            // -1 signals failure instead of a texture name.
            return -1;
        }

        int [] tex = new int[1];
        // GL calls act on the GL context current on the calling thread, so this must run on a
        // thread with one bound.
        GLES31.glGenTextures(1, tex, 0);
        int id = tex[0];
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, id);
        GLUtils.texImage2D(GLES31.GL_TEXTURE_2D, 0, bitmap, 0);
        // Unbinding afterwards leaves texture unit state as it was for later drawing.
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, 0);

        // texImage2D has already copied the pixels into GL, so the bitmap's memory can be
        // released.
        bitmap.recycle();

        return id;
    }

    public static native int nativeInit(Object arguments);
    public static native void nativeInit4CustomContextSurfaceType(int type);
    public static native void nativeQuit();
    public static native void nativeResume();
    public static native void nativeOnResume();
    public static native void nativePause();
    public static native void nativeOnPause();
    public static native void nativeSurfaceChanged();
    public static native void onNativeSurfaceChanged();
    public static native void nativeSurfaceDestroyed();
    public static native void onNativeSurfaceDestroyed();
    public static native void nativeLowMemory();
    public static native void onNativeKeyDown(int keycode);
    public static native void onNativeKeyUp(int keycode);
    public static native void onNativeAccel(float x, float y, float z);
    public static native void nativeOnBackKey();
    public static native void nativeResyncWindow();
    public native int setFPSBitmap();
    public native boolean nativeGetRecordFlag();

    public static native void nativeATWPause();
    public static native void nativeATWResume();

    public static native void onNativeResize(int x, int y, int format, float rate);

    //Query ATW active status
    public static native int nativeIsATWActive();

    /**
     * The UNITY type reads the surface from the present view. Every other type uses mSurface,
     * which startVrRuntime creates only for type 0.
     */
    public static Surface getNativeSurface() {
        //Added custom SurfaceType checking.
       if( mSingleton.getCustomContextSurfaceType() == UNITY_CUSTOM_CONTEXTSURFACE_TYPE ) {
           // Return the current surface
           return mSingleton.getSurfaceFromViewInternal();
       }else{
           return mSurface.getHolder().getSurface();
       }
    }

    public void vrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        Log.d(TAG, "Set mVrEnvironmentVerifyCompleted : " + hasExternalDisplay);
        // Completion ends the 5-second wait toast whether or not the rest of this method proceeds.
        commandHandler.removeCallbacks(mWaitVrEnvVerifyRunnable);
        Log.d(TAG,"Waiting VR environment verify end! (completed)");
        // mSingleton is null once onDestroy's initialize has run, so late completions are ignored.
        if(mSingleton == null){
            Log.d(TAG, "[Error] Renderbase.mSingleton is null, it may be activity is already going to exit.");
            return;
        }
        mVrEnvironmentVerifyCompleted = true;
        // Cases: external display reported but no link display found means toast and finish. A
        // link display found with an external display reported means presentation mode. Every
        // other case means mirror mode.
        if((mLinkDisplay = findLinkDisplay()) == null){
            if(hasExternalDisplay){
                Log.d(TAG, "[Error] hasExternalDisplay=true, but can't find HMD display.");
                Toast.makeText(mContext, "Cant' find HMD display, please unplug/plug HMD", Toast.LENGTH_LONG).show();
                mActivity.finish();
                return;
            }
        }
        if(hasExternalDisplay && mLinkDisplay != null){
            mPresenationMode = true;
        }else {
            mPresenationMode = false;
        }

        Log.v(TAG, "Presentation Mode: " + mPresenationMode);
        // A start while paused is deferred to onResume via mStartVrRuntimeOnResume.
        if(mIsInPause){
            Log.w(TAG,"mIsInPause is true in mVrEnvironmentVerifyCompleted, ignore startVrRuntime");
            mStartVrRuntimeOnResume = true;
        } else {
            startVrRuntime();
        }
    }

    /**
     * Depth-first over child order, descending into nested groups. It returns the first
     * SurfaceView met, or null if there is none.
     */
    private final SurfaceView findSurfaceView (ViewGroup viewGroup) {
      for (int i = 0; i < viewGroup.getChildCount(); ++i) {
          View child = viewGroup.getChildAt(i);
          if (child instanceof SurfaceView) {
              return (SurfaceView) child;
          } else if (child instanceof ViewGroup) {//RelativeLayout etc
              SurfaceView result = findSurfaceView ((ViewGroup) child);

              if (result != null) {

                  return (SurfaceView)result;
              }
          }
      }
        return null;
    }

    private void processSurfaceView(){
        Log.d(TAG, "processSurfaceView : native surface");
        // Creates the surface callback. Initialising it before addCallback means it already has
        // its display and context when surface events arrive. mSurface must already be set.
        mSurfaceHolderCb = new VRSurfaceHolderCallback();
        mVRDisplay = getLinkDisplay();
        if(mVRDisplay == null){
            // Falls back to the default display when no link display was found, as happens in
            // mirror mode.
            mVRDisplay = ((WindowManager) mContext
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }
        mSurfaceHolderCb.init(mVRDisplay,mVRContext);
        mSurface.getHolder().addCallback(mSurfaceHolderCb);
        mSurface.setFocusable(true);
        mSurface.setFocusableInTouchMode(true);
        mSurface.requestFocus();
        // The surface becomes the view that both the mirror layout and the presentation show.
        setPresentView(mSurface);
    }

    private void startVrRuntime(){

        // Only type 0 creates or adopts a surface. The other types, including the NDK type with no
        // branch here, leave mPresentView as setPresentView last set it.
        if(mCustomContextSurfaceType == NO_CUSTOM_CONTEXTSURFACE_TYPE) {
            Log.d(TAG, "startVrRuntime : native surface");
            if(mExternalSurfaceView == null) {
                mSurface = new SurfaceView(mContext);
            }else{
                mSurface = mExternalSurfaceView;
            }
            processSurfaceView();
        }else if(mCustomContextSurfaceType == UNITY_CUSTOM_CONTEXTSURFACE_TYPE) {
            Log.d(TAG, "startVrRuntime : unity surface");
        }else if(mCustomContextSurfaceType == UNREAL_CUSTOM_CONTEXTSURFACE_TYPE) {
            Log.d(TAG, "startVrRuntime : unreal surface");
        }
        // The layout is built after the surface so the present view exists when it is placed.
        if(!isPresentationModeEnable()){
                //Mirror mode layout
                setMirrorModeLayout();
                Log.v(TAG, "Layout type : Mirror mode layout");
        }else{
                setPresentationModeLayout();
                Log.v(TAG, "Layout type : Presentation mode layout");
        }
    }

    private void setMirrorModeLayout(){
        // A full-screen frame holds the present view, and the loading image is added after it so
        // it draws on top.
        FrameLayout.LayoutParams framelayoutparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        FrameLayout layout = new FrameLayout(mContext);
        layout.setLayoutParams(framelayoutparams);
        if(mPresentView != null){
            //Advoid RuntimeException.
            if(mPresentView.getParent() != null) {
                ((ViewGroup) mPresentView.getParent()).removeView(mPresentView);
            }
            layout.addView(mPresentView);
        }else{
            Log.e(TAG, "setMirrorModeLayout : Mirror view is null");
        }

        // The loading image covers the view until triggerClientReady removes it.
        if (VRPlatform.showLoadingLogo()) {
            mLoadingImage = new ImageView(mContext);
            mLoadingImage.setImageResource(com.htc.vr.R.drawable.runtime_loading);
            mLoadingImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mLoadingImage.setScaleType(ImageView.ScaleType.FIT_XY);
            layout.addView(mLoadingImage);
        }

        // The content is not replaced while the activity already shows a view with the error id.
        if (mActivity.findViewById(com.htc.vr.R.id.error) == null) {
            mActivity.setContentView(layout);
        }
    }

    private void setPresentationModeLayout(){
        Log.d(TAG, "delay 100 ms to call handleLinkConnect()");
        // The link connect at 100 ms moves the present view onto the external display before the
        // 200 ms task below replaces the activity's own content.
        commandHandler.postDelayed(mDelayedHandleLinkConnect, 100);
        Handler startVrHandler = new Handler(Looper.getMainLooper());
        startVrHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View contentView = LayoutInflater.from(mContext).inflate(com.htc.vr.R.layout.presentation_main_layout, null);
                mActivity.setContentView(contentView);
                // The loading text from the inflated layout is what triggerClientReady later
                // hides.
                mLoadingText = (TextView) mActivity.findViewById(com.htc.vr.R.id.loading_textview);

            }
        }, 200);
    }

    //For client callback trigger
    public void triggerClientReady(){
        Log.d(TAG, "triggerClientReady in RenderBase.");
        mRuntimeReady = true;
        Handler loadingHandler = new Handler(Looper.getMainLooper());
        // The loading views are removed on the main thread after 500 ms.
        loadingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The image is removed only while it is still visible, whereas the text is hidden
                // whenever it exists.
                if (mLoadingImage != null && mLoadingImage.getVisibility() == View.VISIBLE) {
                    mLoadingImage.setVisibility(View.GONE);
                    // Clearing the image resource and drawable drops the image's reference to the
                    // bitmap before detaching it.
                    mLoadingImage.setImageResource(0);
                    mLoadingImage.setImageDrawable(null);
                    if(mLoadingImage.getParent() != null){
                        ((ViewGroup)mLoadingImage.getParent()).removeView(mLoadingImage);
                    }
                    Log.d(TAG,"mLoadingImage is gone.");
                }
                if(mLoadingText != null){
                    mLoadingText.setVisibility(ViewGroup.GONE);
                    if(mLoadingText.getParent() != null){
                        ((ViewGroup)mLoadingText.getParent()).removeView(mLoadingText);
                    }
                }
            }
        }, 500);
        // Recording starts only when the native flag says so. onDestroy and onUnityDestroy stop
        // it.
        if(nativeGetRecordFlag()){
            getVrRecordAgent().prepare(mContext);
            getVrRecordAgent().start(0);
        }
    }
    private Display findLinkDisplay(){
        DisplayManager dm = (DisplayManager)mContext.getSystemService(Context.DISPLAY_SERVICE);
        // Only displays in the presentation category are considered.
        Display[] displays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        Display display = null;
        if (displays.length > 0) {
            for(Display d : displays){
                // The last match wins. Example: displays named "HDMI A" and then "Overlay B" yield
                // "Overlay B".
                if(d.getName().contains("Overlay")||d.getName().contains("HDMI")){
                    display = d;
                }
            }
        }
        if(display == null){
            Log.d(TAG,"Can't find any presentation display.");
        }
        return display;
    }
    public Display getLinkDisplay(){
        return  mLinkDisplay;
    }
    private void handleLinkConnect() {
        if((mLinkDisplay = findLinkDisplay()) != null && mPresentView != null){
            // An existing presentation is reused if it already targets this display. Otherwise the
            // view is detached from its parent, the old presentation dismissed and a new one
            // built.
            if(mPresentation == null || (mPresentation.getDisplay()!= mLinkDisplay )){
                if(mPresentView.getParent() != null){
                    ((ViewGroup)mPresentView.getParent()).removeView(mPresentView);
                }
                if(mPresentation != null)
                    mPresentation.dismiss();
                mPresentation = null;
                mPresentation = new VRPresentation(mContext, mLinkDisplay, mPresentView);
                mPresentation.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        //Retry showing the presentation a limited number of times.
                        if(showPresentRetryCount > 0) {
                            Log.v(TAG, "VRPresentation was be canceled, retry again!" + showPresentRetryCount);
                            // Removing before posting keeps at most one retry pending.
                            commandHandler.removeCallbacks(mDelayedHandleLinkConnect);
                            commandHandler.postDelayed(mDelayedHandleLinkConnect, 200);
                            // Starting from 5, five cancels each schedule a retry, and the sixth
                            // cancel shows the error toast instead.
                            showPresentRetryCount--;
                            // Cleared so the retried handleLinkConnect builds a new presentation
                            // rather than reusing the cancelled one.
                            mPresentation = null;
                        }else {
                            Log.e(TAG, "VRPresentation: display metrics error, please un-plugin/plugin HMD again");
                            Toast.makeText(mContext,"Display metrics error, please unplug/plug HMD again.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            try {
                // show is also called when an existing presentation is reused.
                mPresentation.show();
            } catch (WindowManager.InvalidDisplayException ex) {
                Log.e(TAG, "Couldn't show presentation!  Display was removed in " + "the meantime :" + ex);
                // Thrown when the display has gone. Clearing the reference lets the next call
                // create a fresh presentation.
                mPresentation = null;
            }
        }else{
            Log.e(TAG,"[handleLinkConnect] Link Display or PresentationView not exist!");
            Toast.makeText(mContext,"[Error] External display is not exist.", Toast.LENGTH_LONG).show();
        }
    }

    public boolean isPresentationModeEnable() {
        return mPresenationMode;
    }

    public void closeVrActivity() {
        Log.d(TAG,"Force close VR activity");
        if(mCustomContextSurfaceType == NO_CUSTOM_CONTEXTSURFACE_TYPE || mCustomContextSurfaceType == NDK_CUSTOM_CONTEXTSURFACE_TYPE) {
            // Types 0 and NDK get a synthetic back key press and release, then the back-key
            // notice. Setting mIsPaused keeps a later handlePause from pausing native code again.
            onNativeKeyDown(KeyEvent.KEYCODE_BACK);
            onNativeKeyUp(KeyEvent.KEYCODE_BACK);
            nativeOnBackKey();
            mIsPaused = true;
        }else if(mCustomContextSurfaceType == UNITY_CUSTOM_CONTEXTSURFACE_TYPE || mCustomContextSurfaceType == UNREAL_CUSTOM_CONTEXTSURFACE_TYPE){
            Log.d(TAG,"mCustomContextSurfaceType is UNITY_CUSTOM_CONTEXTSURFACE_TYPE or UNREAL_CUSTOM_CONTEXTSURFACE_TYPE");
            // Types 1 and 3 pause only when the native status reports 1.
            if(nativeIsATWActive() == 1) {
                Log.d(TAG, "begin call RenderBase.nativeATWPause()");
                nativeATWPause();
                Log.d(TAG,"  end call RenderBase.nativeATWPause()");
            }
        }
        if(mPresentation != null){
            mPresentation.dismiss();
            mPresentation = null;
        }
        Handler h = new Handler(Looper.getMainLooper());
        // finish is posted to the main looper so it runs on the UI thread whichever thread calls
        // this.
        h.post(new Runnable() {
            @Override
            public void run() {
                mActivity.finish();
            }
        });
    }

    public void setPresentView(View v){
        // This view feeds the mirror layout, the presentation and getSurfaceFromViewInternal.
        mPresentView = v;
    }

    public VrRecordAgent getVrRecordAgent(){
        // Created on first use, so start and stop act on the same agent.
        if(mVrRecordAgent == null){
            mVrRecordAgent = new VrRecordAgent();
        }
        return mVrRecordAgent;
    }

    //Internal method.
    public Surface getSurfaceFromViewInternal(){
        Surface surface = null;
        // Returns null unless the present view is a ViewGroup, in which case it takes the surface
        // of the first SurfaceView found inside.
        if(mPresentView != null) {
            if(mPresentView instanceof ViewGroup) {
                Log.d(TAG,"The present View is also an instance of ViewGroup.");
                return findSurfaceView((ViewGroup)mPresentView).getHolder().getSurface();
            }
        }

        return surface;
    }
}
