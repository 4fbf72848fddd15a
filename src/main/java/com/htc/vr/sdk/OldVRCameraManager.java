/*
 * Serves camera frames through a locally created VRCameraService instead of a camera binder, while
 * keeping the started flags that its parent class holds. Frame size and intrinsics come straight
 * from that service, and the image format is fixed at YUV_420_888.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.util.Log;

import com.htc.vr.core.IVRCameraManager;

public class OldVRCameraManager extends VRClientCameraManager {

    private static final String TAG = "OldVRCameraManager";
    private VRCameraService mVRCameraService;

    public OldVRCameraManager(Context ctx, IVRCameraManager manager) {
        super(ctx, manager);
        mHasCameraBinder = false;
        mVRCameraService = new VRCameraService(ctx);
        nativeInit();
    }

    @Override
    public void initCameraResource() {
    }

    @Override
    public void releaseCameraResource() {
    }

    @Override
    public int getCameraImageWidth(){
        return mVRCameraService.getFrameWidth();
    }
    @Override
    public int getCameraImageHeight(){
        return mVRCameraService.getFrameHeight();
    }

    @Override
    public int startCamera() {
        // Starts the camera at the service's own current frame size and passes the inherited
        // mCallback, so frames reach that same callback.
        int ret = mVRCameraService.startCamera(mVRCameraService.getFrameWidth(), mVRCameraService.getFrameHeight(), mCallback);
        // return codes 0 and 7 both mean the camera is running
        if (ret == 0 || ret == 7) {
            mCameraStarted = true;
        } else {
            mCameraStarted = false;
        }
        Log.i(TAG, "startCamera ret :" + ret);
        return ret;
    }

    @Override
    public boolean startCameraFromNative() {
        Log.i(TAG, "startCameraFromNative");
        // Records the user's request before starting. The result of startCamera is ignored and
        // true is always returned, so the real outcome shows only in mCameraStarted.
        mUserStarted = true;
        startCamera();
        return true;
    }

    @Override
    public void stopCamera() {
        mVRCameraService.stopCamera();
        mCameraStarted = false;
    }

    @Override
    public void stopCameraFromNative() {
        Log.i(TAG, "stopCameraFromNative");
        // Clears the user flag first, so it is already false when stopCamera runs.
        mUserStarted = false;
        stopCamera();
    }

    @Override
    public float[] getCameraIntrinsic(){
        return mVRCameraService.getCameraIntrinsic();
    }

    @Override
    public int getCameraImageFormat(){
        return ImageFormat.YUV_420_888;
    }
    @Override
    public int getCameraImageType() { return 1; }
}
