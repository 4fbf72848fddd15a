/*
 * Keeps one static camera client, chosen at init: a RemoteVRCameraManager when a camera service
 * binder is given, otherwise an OldVRCameraManager. Lifecycle and binding calls set the resumed
 * and binder-ready flags, then getCameraDevice decides from those flags and mUserStarted whether
 * to start or stop the camera through that static instance. Each start or stop is reported to
 * native code through the state callback, and frames reaching mCallback are passed straight to the
 * native onCameraFrameAvailable. Subclasses supply the actual camera operations.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.util.Log;

import com.htc.vr.core.IVRCameraManager;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** @hide */
public abstract class VRClientCameraManager {

    private static final String TAG = "VRClientCameraManager";

    /**
     * getCameraDevice starts and stops the camera through this shared field rather than through
     * this, so the field must be set before a resume or service connection reaches it.
     */
    private static VRClientCameraManager mVRClientCameraManager = null;

    private boolean mIsResumed = false;
    private boolean mBinderReady = false;

    public boolean mUserStarted = false;
    public boolean mHasCameraBinder;

    public boolean mCameraStarted = false;

    private Context mContext;
    /**
     * Hand this callback to camera code so that each frame goes straight to the native side.
     */
    public VRCameraCallback mCallback = new VRCameraCallback() {
        @Override
        public void onFrameAvailable(byte[] frame, int width, int height, long timestampNs) {
            onCameraFrameAvailable(frame, width, height, timestampNs);
        }
    };

    /**
     * Passes true when the camera was stopped and false when it was started.
     */
    public VRAndroidCameraStateCallback mStateCallback = new VRAndroidCameraStateCallback() {
        @Override
        public void onCameraState(boolean stopped) {
            onAndroidCameraState(stopped);
        }
    };

    private IVRCameraManager mIVRCameraManager;

    public native void onAndroidCameraState(boolean stopped);

    public native void onCameraFrameAvailable(byte[] frame, int width, int height, long timestampNs);
    public interface VRCameraCallback {
        void onFrameAvailable(byte[] frame, int width, int height, long timestampNs);
    }
    public interface VRAndroidCameraStateCallback {
        void onCameraState(boolean stopped);
    }

    /**
     * Native JNI init.
     */
    public native void nativeInit();

    /**
     * Native JNI release.
     */
    public native void nativeRelease();


    public VRClientCameraManager(Context context, IVRCameraManager mIVRCameraManager) {
        Log.i(TAG, "VRClientCameraManager constructor");
        Objects.requireNonNull(context, "Context is null");
        this.mContext = context;
        this.mIVRCameraManager = mIVRCameraManager;
    }

    public boolean hasCameraBinder() {
        Log.i(TAG, "hasCameraBinder : " + mHasCameraBinder);
        return mHasCameraBinder;
    }

    /**
     *	Marks the client as paused and updates the camera state if the service is connected.
     */
    void onPause() {
        Log.i(TAG, "onPause mBinderReady : " + mBinderReady);
        mIsResumed = false;
        // With no binder yet, only the flag changes; the camera state is applied later by
        // onServiceConnected.
        if (mBinderReady) {
            getCameraDevice();
        }
    }

    /**
     *	Marks the client as resumed and updates the camera state if the service is connected.
     */
    void onResume() {
        Log.i(TAG, "onResume mBinderReady : " + mBinderReady);
        mIsResumed = true;
        if (mBinderReady) {
            getCameraDevice();
        }
    }

    void onServiceConnected() {
        // The flag is set before getCameraDevice so that later pause and resume calls also act on
        // the camera.
        mBinderReady = true;
        getCameraDevice();
    }

    void onServiceDisconnected() {
        mBinderReady = false;
    }

    public static void initVRCameraManager(Context context, IVRCameraManager iVRCameraManager) {
        if (iVRCameraManager != null)
            mVRClientCameraManager = new RemoteVRCameraManager(context, iVRCameraManager);
        else
            mVRClientCameraManager = new OldVRCameraManager(context, null);
    }

    public static void initVRCameraManagerAsync(final Context context, CompletableFuture<IVRCameraManager> future) {
        // The callback runs when the future completes, which may be on another thread. Only the
        // remote branch initializes camera resources and applies the connection; the old branch
        // does neither.
        future.thenAccept(
                new Consumer<IVRCameraManager>() {
                    @Override
                    public void accept(IVRCameraManager iVRCameraManager) {
                        if (iVRCameraManager != null) {
                            mVRClientCameraManager = new RemoteVRCameraManager(context, iVRCameraManager);
                            getVRCameraManager().initCameraResource();
                            getVRCameraManager().onServiceConnected();
                        }
                        else
                            mVRClientCameraManager = new OldVRCameraManager(context, null);
                    }
                }
        );
    }

    /**
     *	Releases the static camera manager instance.
     */
    public static void releaseVRCameraManager() {
        if (mVRClientCameraManager != null) {
            Log.i(TAG, "releaseVRCameraManager release static mVRClientCameraManager");
            // Only the reference is cleared; no stopCamera or releaseCameraResource happens here.
            mVRClientCameraManager = null;
        }
    }

    /**
     *	Returns the static camera manager instance, or null if it is not initialized.
     */
    public static VRClientCameraManager getVRCameraManager() {
        if (mVRClientCameraManager == null) {
            Log.i(TAG, "VRCameraManager instance is not ready yet");
        }
        return mVRClientCameraManager;
    }

    void getCameraDevice() {
        Log.i(TAG, "getCameraDevice mCameraStarted(" + mCameraStarted +
                "), mIsResumed(" + mIsResumed + "), mUserStarted(" + mUserStarted + ")");
        // Starts only when the camera is not started, the client is resumed and the user asked for
        // it. For example, a resume with mUserStarted true and mCameraStarted false takes this
        // branch and reports false. A started camera stops once either flag turns false. Neither
        // branch sets mCameraStarted itself.
        if (!mCameraStarted && mIsResumed && mUserStarted) {
            mVRClientCameraManager.startCamera();
            mStateCallback.onCameraState(false);
        } else if (mCameraStarted && (!mIsResumed || !mUserStarted)) {
            mVRClientCameraManager.stopCamera();
            mStateCallback.onCameraState(true);
        } else {
            Log.w(TAG, "getCameraDevice mCameraStarted(" + mCameraStarted +
                    "), mIsResumed(" + mIsResumed + "), mUserStarted(" + mUserStarted + ")");
        }
    }

    public abstract float[] getCameraIntrinsic();

    public abstract int getCameraImageWidth();

    public abstract int getCameraImageHeight();

    public abstract int getCameraImageType();

    public abstract int getCameraImageFormat();

    public abstract boolean startCameraFromNative();

    public abstract void stopCameraFromNative();

    public abstract void initCameraResource();

    public abstract void releaseCameraResource();

    public abstract int startCamera();

    public abstract void stopCamera();

}
