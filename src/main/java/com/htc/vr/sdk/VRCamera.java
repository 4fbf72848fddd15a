package com.htc.vr.sdk;

import android.content.Context;

import java.util.Objects;

/**
 * @hide
 */
public abstract class VRCamera {
    private static final String TAG = "VRCamera";

    /**
     * This is not the callback type taken by startCamera or held in mCameraCallback. Those use
     * VRClientCameraManager.VRCameraCallback, which carries a timestamp instead of a format.
     */
    public interface VRCameraCallback {
        void onFrameAvailable(byte[] frame, int width, int height, int format);
    }

    protected Context mContext;
    protected VRClientCameraManager.VRCameraCallback mCameraCallback = null;

    protected int mWidth = 0;
    protected int mHeight = 0;
    protected int suitableWidth;
    protected int suitableHeight;
    protected int mImageFormat;

    /**
     * Upper bounds, 1920 x 1080, available to subclasses when they choose a preview size.
     */
    protected static final int MAX_PREVIEW_WIDTH = 1920;
    protected static final int MAX_PREVIEW_HEIGHT = 1080;

    public VRCamera(Context context) {
        // Throws NullPointerException on a null context.
        Objects.requireNonNull(context, "Context is null");
        mContext = context;
    }

    /**
     * Absolute difference, whichever operand is larger: (1280, 1920) and (1920, 1280) both give
     * 640.
     */
    protected int abs(int number1, int number2) {
        int result;
        if (number1 > number2) {
            result = number1 - number2;
        } else {
            result = number2 - number1;
        }
        return result;
    }

    /**
     * Called when is going to starting camera.
     * @return Returning the status value of camera.
     */
    public abstract int startCamera(
            int width, int height,
            VRClientCameraManager.VRCameraCallback callback);

    /** Called when is going to stop camera. */
    public abstract void stopCamera();

    /**
     * Called when is going to getting the width of camera's frame.
     * @return Returning the width of camera's frame.
     */
    public abstract int getFrameWidth();

    /**
     * Called when is going to getting the height of camera's frame.
     * @return Returning the height of camera's frame.
     */
    public abstract int getFrameHeight();

    /**
     * Called when is going to getting the intrinsics of camera.
     * @return Returning the intrinsics of camera.
     */
    public abstract float[] getCameraIntrinsic();


    /**
     * Status Definition for Camera.
     * */
    public static final int CAMERASTATE_SUCCESS = 0;
    public static final int CAMERASTATE_SERVICE_NOT_FOUND = 1;
    public static final int CAMERASTATE_CONFIGURATION_ERROR = 2;
    public static final int CAMERASTATE_PERMISSION_DENIED = 3;
    public static final int CAMERASTATE_CAN_NOT_LOCK_CAMERA = 4;
    public static final int CAMERASTATE_CAMERA_ACCESS_EXCEPTION = 5;
    public static final int CAMERASTATE_CAN_NOT_FIND_JAVA_CLASS = 6;
    public static final int CAMERASTATE_ALREADY_IN_USE = 7;
    /**
     * VRCameraService returns ALREADY_IN_USE and UNKNOWN itself, without reaching a subclass.
     */
    public static final int CAMERASTATE_UNKNOWN = 99;
}
