package com.htc.vr.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * <p>Public access to VRCameraService</p>
 * <p>Starts and stops the device camera and reports frame size and intrinsics.</p>
 * @hide
 */
public class VRCameraService {

    private static final String TAG = "VRCameraService";

    /**
     * Static, so every VRCameraService shares it, and each constructor overwrites it. Camera
     * creation in any instance uses the most recent context.
     */
    private static Context mContext;
    private boolean alreadyInUse;
    private VRCamera mVRCamera = null;
    private int screenWidth, screenHeight;
    private int mPreviewWidth;
    private int mPreviewHeight;

    /**
     * VRCameraService constructor will initialize to use camera.
     *
     * @param context Context.
     */
    public VRCameraService(Context context) {
        Log.v(TAG, "VRCameraService ctor");

        if (context != mContext) {
            mContext = context;
        }
        alreadyInUse = false;

    }

    /**
     * Stop camera and clean VRCameraService.
     */
    public void clean() {
        stopCamera();
    }

    /**
     * Start the camera to get camera's data
     *
     * @return int camera status.
     * {@link VRCamera#CAMERASTATE_ALREADY_IN_USE} if the camera is already started,
     * {@link VRCamera#CAMERASTATE_UNKNOWN} if no camera instance could be created.
     * @see VRCamera
     */
    public int startCamera(int width, int height, VRClientCameraManager.VRCameraCallback callback) {
        int ret;
        Log.d(TAG, String.format(
                "startCamera, width = %d, height =%d", width, height));
        // A second start returns at once without touching the camera. Only stopCamera, and so
        // clean() and onPause, clear the flag.
        if (alreadyInUse) {
            return VRCamera.CAMERASTATE_ALREADY_IN_USE;
        }
        if (mVRCamera == null) {
            getCameraInstance();
        }
        ret = (mVRCamera == null) ? VRCamera.CAMERASTATE_UNKNOWN : mVRCamera.startCamera(width, height, callback);

        // Any failure leaves the flag false, so the caller can retry startCamera.
        if (ret == VRCamera.CAMERASTATE_SUCCESS) {
            alreadyInUse = true;
        } else {
            alreadyInUse = false;
        }
        Log.d(TAG, String.format("startCamera, ret is %d", ret));

        return ret;
    }

    /**
     * Stop camera to stop receive data.
     */
    public void stopCamera() {
        // A camera instance is created here if missing, just so it can be stopped. The flag is
        // cleared even when no instance exists.
        if (mVRCamera == null) {
            getCameraInstance();
        }
        if (mVRCamera != null) {
            Log.i(TAG, "stopCamera");
            mVRCamera.stopCamera();
        }
        alreadyInUse = false;
    }

    /**
     * Get the width of the frame after calling {@link #startCamera(int, int, VRClientCameraManager.VRCameraCallback)}.
     *
     * @return Width of camera data after startCamera().
     */
    public int getFrameWidth() {
        if (mVRCamera == null) {
            getCameraInstance();
        }
        if (mVRCamera != null) {
            screenWidth = mVRCamera.getFrameWidth();
        }
        // Without an instance this returns the last cached value, which is 0 before any successful
        // read.
        Log.i(TAG, String.format("getFrameWidth return frame width = %d", screenWidth));

        return screenWidth;
    }

    /**
     * Get the height of the frame after calling {@link #startCamera(int, int, VRClientCameraManager.VRCameraCallback)}.
     *
     * @return Height of camera data after startCamera().
     */
    public int getFrameHeight() {
        if (mVRCamera == null) {
            getCameraInstance();
        }
        if (mVRCamera != null) {
            screenHeight = mVRCamera.getFrameHeight();
        }
        Log.i(TAG, String.format("getFrameHeight return frame width = %d", screenHeight));
        return screenHeight;
    }

    /**
     * Get the intrinsic of the camera after calling {@link #startCamera(int, int, VRClientCameraManager.VRCameraCallback)}.
     *
     * @return float[] of intrinsic of camera
     * If calling failed, it will return null.
     */
    public float[] getCameraIntrinsic() {
        if (mVRCamera == null) {
            getCameraInstance();
        }
        if (mVRCamera == null) {
            return null;
        }
        return mVRCamera.getCameraIntrinsic();
    }

    private VRCamera getCameraInstance() {
        if (mVRCamera == null) {
            if (mContext == null) {
                Log.e(TAG, String.format("Context is null, cant create camera instance"));
                return null;
            }
            Log.i(TAG, String.format("API Level is %d, create Camera instance and get suitable size",
                    Build.VERSION.SDK_INT));
            // Below API 22 mVRCamera stays null. startCamera then returns UNKNOWN, frame sizes
            // stay 0, getCameraIntrinsic returns null, and every call retries creation.
            if (Build.VERSION.SDK_INT >= 22) {
                mVRCamera = new VRAndroidCamera2(mContext);
            } else {
                Log.i(TAG, String.format("the sdk version doesn't support"));
            }
        }
        return mVRCamera;
    }

    /**
     *	Stops the camera if it is in use.
     */
    public void onPause() {
        Log.v(TAG, "onPause");
        // The camera is stopped only when a start succeeded.
        if (alreadyInUse) {
            stopCamera();
        }
    }

    public void onResume() {

    }
}
