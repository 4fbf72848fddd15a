/*
 * Streams YUV_420_888 frames from a camera that is not front facing, using the camera2 API, and
 * hands each one to the client callback as a packed byte array. getFrameWidth or getFrameHeight
 * must succeed before startCamera, because their shared query is the only place the camera id is
 * set. startCamera checks the requested size, starts a handler thread, creates an ImageReader and
 * opens the camera. The state callback then builds a capture session with a repeating preview
 * request aimed at the reader. A one-permit semaphore orders opening against stopCamera, which
 * closes the session, the reader and the device before ending the thread.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The size, format, callback and context fields (mWidth, mHeight, mImageFormat, mCameraCallback,
 * mContext, suitableWidth, suitableHeight) are inherited from VRCamera; this class fills and reads
 * them.
 */
public class VRAndroidCamera2 extends VRCamera {
    private static final String TAG="VRAndroidCamera2";

    /**
     * Returned by getFrameWidth and getFrameHeight when the camera and size query fails.
     */
    static final int INVALID_FRAMESIZE = -1;
    /**
     * Starting height distance in getSuitableSize, large enough that any realistic 1280-wide size
     * beats it.
     */
    static final int FRAME_DIFF_MAXIMUM = 99999;
    /**
     * Target height that getSuitableSize measures each 1280-wide size against.
     */
    static final int DEFAULT_HEIGHT = 720;
    /**
     * Assigned only by getSuitableSize; setupCameraOutputs, startCamera and getCameraIntrinsic all
     * read it.
     */
    private String mCameraId;
    /**
     * Lock shared by the frame listener and stopCamera, so the reader is not closed while a frame
     * is being copied.
     */
    Object ImageReaderSync = new Object();
    private CameraCaptureSession mCaptureSession;
    private CameraDevice mCameraDevice;
    private ImageReader mImageReader;
    private CaptureRequest mPreviewRequest;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private long imageTimestamp;
    private long NumOfReport = 0;
    private HandlerThread mBackgroundThread = null;
    private Handler mBackgroundHandler = null;
    /**
     * True once getSuitableSize has succeeded, so later calls reuse the chosen camera and size
     * without querying again.
     */
    private boolean bQuerySize = false;
    /**
     * False only between onOpened and a disconnect or error; while false, each processed frame
     * also requests one single capture.
     */
    private volatile boolean mStopRequestImage = true;

    /**
     * Runs on the background handler thread. acquireLatestImage takes only the newest image and
     * drops older ones, and every image acquired here is closed before the listener returns.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized(ImageReaderSync) {
                Image latestImg = reader.acquireLatestImage();
                if (latestImg == null) return;
                imageTimestamp = latestImg.getTimestamp();

                try {
                    // Guards against a reader whose size no longer matches mWidth and mHeight; the
                    // image is dropped with no callback and no follow-up capture.
                    if (reader.getWidth() != mWidth || reader.getHeight() != mHeight) {
                        Log.e(TAG, String.format("Invalid image width/height, mSize(%d, %d) return size(%d, %d)",
                                mWidth, mHeight, reader.getWidth(), reader.getHeight()));
                        latestImg.close();
                        return;
                    }

                    int imgFormat = reader.getImageFormat();
                    if (imgFormat != mImageFormat) {
                        Log.e(TAG, String.format("Invalid image format, image format = %d", imgFormat));
                        latestImg.close();
                        return;
                    }

                    // Packed 4:2:0 output: a full-size luma block followed by chroma data
                    // totalling half that size. For 1280x720 that is 921600 + 460800 = 1382400
                    // bytes.
                    int out_size = mWidth * mHeight * 3 / 2;
                    byte [] out_data = new byte[out_size];

                    ByteBuffer plane0 = latestImg.getPlanes()[0].getBuffer();
                    ByteBuffer plane1 = latestImg.getPlanes()[1].getBuffer();
                    ByteBuffer plane2 = latestImg.getPlanes()[2].getBuffer();

                    // Fast path when both chroma planes have one byte per sample and rows exactly
                    // half the width, so each plane's bytes can be appended in order: Y, then
                    // plane 1, then plane 2.
                    if (latestImg.getPlanes()[1].getPixelStride() == 1
                            && latestImg.getPlanes()[1].getRowStride() == (mWidth/2)
                            && latestImg.getPlanes()[2].getPixelStride() == 1
                            && latestImg.getPlanes()[2].getRowStride() == (mWidth/2)) { //we can copy directly.
                        int outPos = 0;
                        // Takes the first mWidth*mHeight bytes of plane 0 as the whole luma block.
                        plane0.get(out_data, 0, mWidth * mHeight);
                        outPos += mWidth * mHeight;
                        // The chroma lengths come from the buffers themselves rather than from
                        // mWidth, so plane 2 starts wherever plane 1 ended.
                        int plane1Size = plane1.remaining();
                        plane1.get(out_data, outPos, plane1Size);
                        outPos += plane1Size;
                        plane2.get(out_data, outPos, plane2.remaining());
                    } else {
                        // Copy row by row honouring the row stride; chroma rows are taken
                        // as one byte from plane 1 followed by the rest from plane 2.
                        int frameWidth = mWidth;
                        int frameHeight = mHeight;
                        int stride0 = latestImg.getPlanes()[0].getRowStride();
                        int stride1 = latestImg.getPlanes()[1].getRowStride();
                        int stride2 = latestImg.getPlanes()[2].getRowStride();
                        // Chroma output starts right after the luma block, for example at byte
                        // 921600 for a 1280x720 frame.
                        int uvPos = frameWidth * frameHeight;
                        for (int y = 0; y < frameHeight; ++y) {
                            // Luma rows are positioned with plane 0's row stride, chroma rows with
                            // their own plane's.
                            int pos = stride0 * y;
                            plane0.position(pos);
                            plane0.get(out_data, frameWidth * y, frameWidth);

                            // Only the first half of the rows carries chroma, and each chroma row
                            // written is frameWidth bytes, so the last one ends exactly at the end
                            // of out_data. For 1280x720, row y = 359 writes bytes 1381120 to
                            // 1382399.
                            if (y < (frameHeight / 2)) {
                                plane1.position(stride1 * y);
                                plane2.position(stride2 * y);
                                int dataPos = uvPos + frameWidth * y;
                                plane1.get(out_data, dataPos, 1);
                                plane2.get(out_data, dataPos + 1, frameWidth - 1);
                            }
                        }
                    }

                    // Reports the reader's dimensions, which equal mWidth and mHeight because of
                    // the check above, together with this image's timestamp.
                    mCameraCallback.onFrameAvailable(out_data, reader.getWidth(), reader.getHeight(), imageTimestamp);
                } catch (IllegalStateException e) {
                    Log.w(TAG, "IllegalStateException");

                } catch (NullPointerException e) {
                    Log.w(TAG, "Image reader is closed!");
                }

                // Reached after a delivered frame or after a caught exception, so the buffer goes
                // back to the two-image reader either way.
                latestImg.close();
            }

            // Runs outside the lock. While streaming, each processed frame also queues one single
            // capture of the preview request alongside the repeating one.
            if (!mStopRequestImage) {
                try {
                    if (mCaptureSession != null)
                        mCaptureSession.capture(mPreviewRequest, mCaptureCallback, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Holds one permit. startCamera takes it, and it stays held until onOpened, onDisconnected or
     * onError resolves the open. stopCamera also takes it around teardown, so closing never
     * overlaps an open in progress.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);


    /**
     * Attached only to the single captures issued from the frame listener; the repeating request
     * has no capture callback.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result) {
            process(result);
        }

        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            process(result);
        }

        private void process(CaptureResult result) {
        }
    };

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // The permit is released once the session is requested, so a concurrent stopCamera
            // waits until then.
            mCameraDevice = cameraDevice;
            // Enables the per-frame extra capture in the image listener.
            mStopRequestImage = false;
            Log.i(TAG, "Camera onOpened, try to createCameraPreviewSession!");
            // Reads mCameraDevice, so it has to come after the assignment above.
            createCameraPreviewSession();
            mCameraOpenCloseLock.release();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Log.i(TAG, "Camera onDisconnected!");
            // Only an open still in progress holds the permit; onOpened has released it otherwise.
            if (mCameraDevice != cameraDevice) {
                mCameraOpenCloseLock.release();
            }
            // Stops the per-frame captures. The device is closed only if it is the one this object
            // holds, so a callback for a different device leaves the current one alone.
            mStopRequestImage = true;
            if (mCameraDevice != null && mCameraDevice == cameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.e(TAG, String.format("CameraDevice.StateCallback, error = %d", error));
            // Follows the same permit and cleanup rules as onDisconnected.
            if (mCameraDevice != cameraDevice) {
                mCameraOpenCloseLock.release();
            }
            mStopRequestImage = true;
            if (mCameraDevice != null && mCameraDevice == cameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        }

        @Override
        public void onClosed(CameraDevice camera){
            Log.d(TAG, "Camera onClosed!");
        }
    };

    /**
     * The device state, session state and image callbacks are all given this thread's handler.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            // quitSafely lets messages already queued run before the looper stops, and join waits
            // for the thread to end. If interrupted, the fields stay set.
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                Log.w(TAG, "InterruptedException in stopBackgroundThread!");
            }
        }
    }

    /**
     * Called from onOpened with mCameraDevice and mImageReader already set. The reader's surface
     * is both the request target and the session's only output.
     */
    private void createCameraPreviewSession() {
        try {
            Log.i(TAG, "TEMPLATE_STILL_CAPTURE" + " - mStopRequestImage " + mStopRequestImage);
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(mImageReader.getSurface());
            mCameraDevice.createCaptureSession(Arrays.asList(mImageReader.getSurface()),
                new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        Log.i(TAG, "createCaptureSession onConfigured ----OK----");
                        // The device may have been closed by a disconnect, an error or stopCamera
                        // while the session was being configured.
                        if (mCameraDevice == null) {
                            return;
                        }

                        mCaptureSession = session;
                        try {
                            // Auto focus and auto exposure stay on, while white balance, shading,
                            // flash and both kinds of stabilization are turned off.
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
                            mPreviewRequestBuilder.set(CaptureRequest.SHADING_MODE, CaptureRequest.SHADING_MODE_OFF);
                            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
                            mPreviewRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_OFF);

                            // Kept in a field because the frame listener reissues this same
                            // request for its single captures.
                            mPreviewRequest = mPreviewRequestBuilder.build();
                            // Repeats with no capture callback; frames reach the client only
                            // through the ImageReader.
                            mCaptureSession.setRepeatingRequest(mPreviewRequest, null, mBackgroundHandler);
                        } catch (CameraAccessException e) {
                            Log.w(TAG, "CameraAccessException in onConfigured!");
                        } catch (IllegalStateException e) {
                            Log.w(TAG, "IllegalStateException in onConfigured!");
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                        Log.e(TAG, "Camera onConfigureFailed --------");
                    }
                }, mBackgroundHandler
            );
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public VRAndroidCamera2(Context context) {
        super(context);
        // Fixes the format used for size queries, for the reader and for the per-frame format
        // check.
        mImageFormat = ImageFormat.YUV_420_888;
    }

    /**
     * Returns 0 when mCameraId names a camera that is not front facing and offers exactly width x
     * height in mImageFormat. Returns 2 for an out-of-range or unsupported size, a front camera or
     * no stream map, 1 without a camera service, and 5 on a camera access failure. For example,
     * 1280x720 passes the bounds, while 2560x1440 returns 2 at once.
     */
    private int setupCameraOutputs(int width, int height) {
        if (width < 0 || height < 0) {
            Log.e(TAG, String.format("startCamera unexpect return, ret is %d", 2));
            return 2;
        } else if (width > 1920 || height > 1080) {
            Log.e(TAG, String.format("startCamera unexpect return, ret is %d", 2));
            return 2;
        }

        int ret = 0;

        CameraManager camMgr = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        if (camMgr == null) {
            return 1;
        }

        try {
            // mCameraId is set only by getSuitableSize, so a frame-size getter must have succeeded
            // first for this lookup to name a camera.
            CameraCharacteristics characteristics = camMgr.getCameraCharacteristics(mCameraId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

            // Front facing cameras are not used.
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                return 2;
            }

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                return 2;
            }

            boolean bSizeMatched = false;

            Size[] outputSizes = map.getOutputSizes(mImageFormat);

            // Scans every size but records only whether one matches exactly; there is no
            // nearest-size fallback.
            for (int i = 0; i < outputSizes.length; ++i) {
                if (!bSizeMatched) {
                    if (outputSizes[i].getWidth() == width && outputSizes[i].getHeight() == height) {
                        Log.v(TAG, String.format("Support size [%d], width = %d, height =%d matched", i, outputSizes[i].getWidth(), outputSizes[i].getHeight()));
                        bSizeMatched = true;
                    }
                }
            }

            if (!bSizeMatched) {
                Log.w(TAG, String.format("Preview size invalid, width = %d, height =%d", width, height));
                return 2;
            }

        } catch (IllegalArgumentException e) {
            Log.w(TAG, "IllegalArgumentException in setupCameraOutputs!");
            ret = 2;
        } catch (CameraAccessException e) {
            Log.w(TAG, "CameraAccessException in setupCameraOutputs!");
            ret = 5;
        }

        return ret;
    }

    /**
     * Returns 0 once openCamera is issued; the session starts later in onOpened. Otherwise it
     * returns the codes of setupCameraOutputs, 1 with no camera service, 4 when the permit is not
     * free within 2.5 s, 5 on an access failure, or 99 if interrupted while waiting.
     */
    public int startCamera(int width, int height, VRClientCameraManager.VRCameraCallback callback) {
        Log.i(TAG, String.format("startCamera, width = %d, height =%d", width, height));
        int ret = setupCameraOutputs(width, height);

        if (ret != 0) {
            Log.e(TAG, String.format("startCamera unexpect return, ret is %d", ret));
            return ret;
        }

        // Stored only after validation, because the frame listener compares each image against
        // these values.
        mWidth = width;
        mHeight = height;
        mCameraCallback = callback;

        // The thread must exist before its handler is given to the reader and to openCamera.
        startBackgroundThread();
        // The reader holds at most two images at a time.
        mImageReader = ImageReader.newInstance(width, height, mImageFormat, 2);
        mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);

        CameraManager camMgr = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        if (camMgr == null) {
            Log.e(TAG, String.format("startCamera unexpect return, ret is %d", 1));
            return 1;
        }

        try {
            // On success the permit stays held until one of the state callbacks releases it.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                Log.e(TAG, String.format("startCamera unexpect return, ret is %d", 4));
                return 4;
            }

            camMgr.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            ret = 5;
            // The camera did not open, so no state callback will release the permit.
            mCameraOpenCloseLock.release();
            Log.w(TAG, "CameraAccessException in startCamera!");
        } catch (InterruptedException e) {
            ret = 99;
        }

        return ret;
    }

    /**
     * Waits for the permit without a timeout, so teardown happens only after any open in progress
     * has reached onOpened, onDisconnected or onError.
     */
    public void stopCamera() {
        Log.d(TAG, "stop Camera called");
        boolean locked = false;
        try {
            mCameraOpenCloseLock.acquire();
            locked = true;
            // Closes the session first, then the reader, then the device. The reader is closed
            // under ImageReaderSync, so a frame being copied finishes before its buffers go away.
            if (null != mCaptureSession) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            synchronized(ImageReaderSync) {
                if (null != mImageReader) {
                    Log.d(TAG, "Close image reader");
                    mImageReader.close();
                    mImageReader = null;
                }
            }
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        } catch (InterruptedException e) {
            // The finally block releases the permit only if acquire took it.
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            if (locked) {
                mCameraOpenCloseLock.release();
            }
        }

        // Done after the permit is released; callbacks still queued on the thread run before it
        // exits.
        stopBackgroundThread();
    }

    /**
     * Runs stopCamera when the object is collected, and can block the finalizer while an open
     * still holds the permit.
     */
    @Override
    protected void finalize() {
        stopCamera();
    }

    /**
     * Picks the first camera that is not front facing and has a stream map, and stores its id in
     * mCameraId. Among that camera's 1280-wide sizes it takes the height nearest DEFAULT_HEIGHT:
     * for 1920x1080, 1280x960 and 1280x720, the differences are 240 and 0, so 1280x720 wins.
     * Returns 0, 1 without a camera service, 5 on a camera access failure, or 99 on a null
     * pointer.
     */
    private int getSuitableSize() {

        int ret = 0;
        if (!bQuerySize) {
            CameraManager camMgr = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            if (camMgr == null) {
                return 1;
            }

            try {
                String[] camIdList = camMgr.getCameraIdList();

                for (String camId : camIdList) {
                    CameraCharacteristics characteristics = camMgr.getCameraCharacteristics(camId);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                    // Front facing cameras are not used.
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        continue;
                    }

                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map == null) {
                        continue;
                    }

                    // Reset for each camera, although the loop ends after the first usable camera.
                    int sizeDiff = FRAME_DIFF_MAXIMUM;

                    Size[] outputSizes = map.getOutputSizes(mImageFormat);
                    for (int i = 0; i < outputSizes.length; ++i) {
                        Log.v(TAG, String.format("Support size [%d], width = %d, height =%d", i, outputSizes[i].getWidth(), outputSizes[i].getHeight()));
                        int valueDiff = abs(outputSizes[i].getHeight(), DEFAULT_HEIGHT);

                        if (outputSizes[i].getWidth() == 1280) {
                            Log.i(TAG, "fix the size of image resolution to 1280*720");
                            if (valueDiff < sizeDiff){
                                suitableHeight = outputSizes[i].getHeight();
                                suitableWidth = outputSizes[i].getWidth();
                                sizeDiff = valueDiff;
                            }
                        }
                    }

                    // If this camera has no 1280-wide size, suitableWidth and suitableHeight keep
                    // their earlier values, and the query still counts as a success.
                    Log.v(TAG, String.format("Support size width = %d, height =%d matched", suitableWidth, suitableHeight));
                    mCameraId = camId;
                    break;
                }
            } catch (CameraAccessException e) {
                ret = 5;
            } catch (NullPointerException e) {
                ret = 99;
            }

            // A successful query runs only once; a failed one is tried again on the next call
            bQuerySize = ret == 0;
        }

        return ret;
    }

    /**
     * Both getters share getSuitableSize, so whichever is called first performs the query and sets
     * mCameraId.
     */
    public int getFrameWidth() {
        int ret = getSuitableSize();
        if (ret != 0) {
            Log.w(TAG, String.format("Preview size query failure, ret =%d", ret));
            return INVALID_FRAMESIZE;
        }

        Log.i(TAG, String.format("Camera2 Preview width =%d", suitableWidth));
        return suitableWidth;
    }

    public int getFrameHeight() {
        int ret = getSuitableSize();
        if (ret != 0) {
            Log.w(TAG, String.format("Preview size query failure, ret =%d", ret));
            return INVALID_FRAMESIZE;
        }

        Log.i(TAG, String.format("Camera2 Preview height =%d", suitableHeight));
        return suitableHeight;
    }

    /**
     * Reads the lens calibration of mCameraId. Returns null when there is no camera service, the
     * lookup fails or the camera does not report the value.
     */
    public float[] getCameraIntrinsic() {
        CameraManager camMgr = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        if (camMgr == null) {
            Log.e(TAG, "camera service not found");
            return null;
        }

        try {
            CameraCharacteristics characteristics = camMgr.getCameraCharacteristics(mCameraId);
            float[] intrisic = characteristics.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION);
            return intrisic;
        } catch (IllegalArgumentException | CameraAccessException e) {
            Log.w(TAG, "Error when getCameraCharacteristics", e);
            return null;
        }
    }
}
