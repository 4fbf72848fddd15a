/*
 * Acts as a client-side camera manager that gets a remote camera object through a listener
 * callback, reads its image size over binder, and streams frames from it into a callback.
 * initCameraResource registers mListener, and only its onCameraAvailable sets mIVRCamera, which
 * getIVRCamera waits for under mLock. startCamera builds an ImageReader on a background handler
 * thread via setupSurface and hands its surface to the remote camera. Each frame is then copied
 * from YUV_420_888 planes into one byte array and passed to the inherited mCallback. stopCamera
 * unregisters the surface and then stops the thread and closes the reader.
 */
package com.htc.vr.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.htc.vr.core.DeprecatedCameraInfo;
import com.htc.vr.core.IVRCamera;
import com.htc.vr.core.IVRCameraListener;
import com.htc.vr.core.IVRCameraManager;

import java.nio.ByteBuffer;

public class RemoteVRCameraManager extends VRClientCameraManager {
  private static final String TAG = "RemoteVRCameraManager";

  private Context mContext;
  private IVRCameraManager mIVRCameraManager;
  private IVRCamera mIVRCamera;
  /**
   * The same local token is passed to every remote camera call, so the remote side sees one client
   * for registration, unregistration and queries.
   */
  private IBinder mBinder = new Binder();

  private ImageReader mImageReader;
  /**
   * The frame callback and the closing of the reader both hold this lock, so a reader is never
   * closed while a frame is being copied from it.
   */
  Object ImageReaderSync = new Object();

  /**
   * Cached by the first successful getVRCameraInfo call and never cleared here, so the size stays
   * fixed for later starts.
   */
  private DeprecatedCameraInfo mDeprecatedCameraInfo = null;

  private int NumOfReport = 0;

  private HandlerThread mBackgroundThread = null;
  private Handler mBackgroundHandler = null;

  private long imageTimestamp;

  /**
   * Guards mIVRCamera between the binder listener callbacks and threads blocked in getIVRCamera.
   */
  private Object mLock = new Object();

  public RemoteVRCameraManager(Context context, IVRCameraManager ivrcameraManager) {
    super(context, ivrcameraManager);
    mHasCameraBinder = true;
    mContext = context;
    mIVRCameraManager = ivrcameraManager;
    super.nativeInit();
  }

  private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
    @Override
    public void onImageAvailable(ImageReader reader) {
      synchronized (ImageReaderSync) {
        // acquireLatestImage drops older queued images and can return null when nothing is queued,
        // in which case the callback does nothing.
        Image image = reader.acquireLatestImage();
        if (image == null) {
          return;
        }

        imageTimestamp = image.getTimestamp();

        try {

          // Frames whose size differs from the cached camera info are closed and dropped rather
          // than copied into a wrongly sized array.
          if (reader.getWidth() != mDeprecatedCameraInfo.getImgWidth()  ||
                  reader.getHeight() != mDeprecatedCameraInfo.getImgHeight() ) {
            Log.e(TAG, String.format("Invalid image width/height, mSize(%d, %d) return size(%d, %d)", mDeprecatedCameraInfo.getImgWidth(), mDeprecatedCameraInfo.getImgHeight() , reader.getWidth(), reader.getHeight()));
            image.close();
            return;
          }

          reader.getImageFormat();

          int bufferSize = mDeprecatedCameraInfo.getImgWidth() * mDeprecatedCameraInfo.getImgHeight() * 3 / 2;
          // Holds width*height luma bytes plus half that again for chroma; for 640x480 that is
          // 307200 + 153600 = 460800 bytes.
          byte[] frame = new byte[mDeprecatedCameraInfo.getImgWidth() * mDeprecatedCameraInfo.getImgHeight() * 3 / 2];

          // deal with YUV 420 byteBuffer
          ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
          ByteBuffer cbBuffer = image.getPlanes()[1].getBuffer();
          ByteBuffer crBuffer = image.getPlanes()[2].getBuffer();
          // The packed path is taken only when both chroma planes have pixel stride 1 and row
          // stride width/2; any other layout goes through the row-by-row copy.
          if (image.getPlanes()[1].getPixelStride() != 1 || image.getPlanes()[1].getRowStride() != mDeprecatedCameraInfo.getImgWidth() / 2 ||
                  image.getPlanes()[2].getPixelStride() != 1 || image.getPlanes()[2].getRowStride() != mDeprecatedCameraInfo.getImgWidth() / 2) {
            int width = mDeprecatedCameraInfo.getImgWidth();
            int height = mDeprecatedCameraInfo.getImgHeight();
            int y_row_stride = image.getPlanes()[0].getRowStride();
            int c_row_stride = image.getPlanes()[1].getRowStride();
            int c_size = width * height;
            // Each luma row starts at j*rowStride in the buffer and lands at j*width in the array,
            // skipping row padding; with row stride 704 and width 640, row 2 is read from 1408 and
            // written to 1280.
            for (int j = 0; j < height; j++) {
              yBuffer.position(j * y_row_stride);
              yBuffer.get(frame, j * width, width);
            }
            // For each of height/2 chroma rows, one byte comes from the Cb plane and width-1 bytes
            // come from the Cr plane at the same offset, forming a width-byte row after the luma
            // block; for 640x480 that is 240 rows starting at 307200.
            for (int j = 0; j < height / 2; j++) {
              int cb_pos = j * c_row_stride;
              cbBuffer.position(cb_pos);
              crBuffer.position(cb_pos);
              cbBuffer.get(frame, c_size + j * width, 1);
              crBuffer.get(frame, c_size + j * width + 1, width - 1);
            }
          } else {
            // In the packed case the array is filled as the whole Y plane, then all remaining Cb
            // bytes, then all remaining Cr bytes; for 640x480 that is 307200, 76800 and 76800
            // bytes.
            int ySize = mDeprecatedCameraInfo.getImgWidth() * mDeprecatedCameraInfo.getImgHeight();
            yBuffer.get(frame, 0, ySize);
            int cbRemaining = cbBuffer.remaining();
            cbBuffer.get(frame, ySize, cbRemaining);
            int crRemaining = crBuffer.remaining();
            crBuffer.get(frame, ySize + cbRemaining, crRemaining);
          }

          mCallback.onFrameAvailable(frame, reader.getWidth(), reader.getHeight(), imageTimestamp);
        } catch (IllegalStateException e) {
          Log.w(TAG, "IllegalStateException", e);
        } catch (NullPointerException e) {
          Log.w(TAG, "Image reader is closed!", e);
        }
        // Closing returns the buffer to the reader, which holds at most two images; without it,
        // later acquires would run out of images.
        image.close();
      }
    }
  };

  /**
   * Frame callbacks run on this thread's looper rather than on the thread that starts the camera.
   */
  private void startBackgroundThread() {
    mBackgroundThread = new HandlerThread("CameraBackgroundForImageReader");
    mBackgroundThread.start();
    mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
  }

  private void stopBackgroundThread() {
    if (mBackgroundThread != null) {
      // quitSafely lets messages that are already due finish, and join waits for the thread to
      // end; if interrupted, the fields stay set.
      mBackgroundThread.quitSafely();
      try {
        mBackgroundThread.join();
        mBackgroundThread = null;
        mBackgroundHandler = null;
      } catch (InterruptedException e) {
        Log.w(TAG, "InterruptedException in stopBackgroundThread!", e);
      }
    }
  }

  public boolean isCameraAvaliable = false;

  private void registerCameraListener() {
    Log.d(TAG, "IVRCameraManager::registerCameraListener");
    try {
      // Registration is what makes mIVRCamera non-null, so it must happen before getIVRCamera can
      // return.
      mIVRCameraManager.registerCameraListener(mListener);
    } catch (RemoteException e) {
      Log.e(TAG, "registerCameraListener", e);
    }
  }

  private void unregisterCameraListener() {
    Log.d(TAG, "IVRCameraManager::unregisterCameraListener");
    try {
      mIVRCameraManager.unregisterCameraListener(mListener);
    } catch (RemoteException e) {
      Log.e(TAG, "unregisterCameraListener", e);
    }
  }

  /**
   * Blocks until onCameraAvailable has stored a camera; the loop keeps waiting after
   * onCameraUnavailable wakes it. If interrupted, it returns the current value, which can be null.
   */
  public IVRCamera getIVRCamera() {
    Log.d(TAG, "RemoteVRCameraManager::getIVRCamera");
    synchronized (mLock) {
      Log.d(TAG, "RemoteVRCameraManager::getIVRCamera : mIVRCamera - wait() +");
      try {
        while (mIVRCamera == null) {
          mLock.wait();
        }
      } catch (InterruptedException e) {
        Log.d(TAG, "InterruptedExceptione during getIVRCamera()", e);
      }
      Log.d(TAG, "RemoteVRCameraManager::getIVRCamera : mIVRCamera - wait() -");
      return mIVRCamera;
    }
  }

  @Override
  public int getCameraImageWidth() {
    // Width, height, format and type return 0 when the camera permission is missing or the info
    // cannot be fetched; otherwise they return the cached value.
    if (getVRCameraInfo() != null)
      return mDeprecatedCameraInfo.getImgWidth();
    return 0;
  }

  @Override
  public int getCameraImageHeight() {
    if (getVRCameraInfo() != null)
      return mDeprecatedCameraInfo.getImgHeight();
    return 0;
  }

  @Override
  public int getCameraImageFormat() {
    if (getVRCameraInfo() != null)
      return mDeprecatedCameraInfo.getImgFormat();
    return 0;
  }

  @Override
  public int getCameraImageType() {
    if (getVRCameraInfo() != null)
      return mDeprecatedCameraInfo.getImgType();
    return 0;
  }

  private DeprecatedCameraInfo getVRCameraInfo() {
    // The permission is checked on every call, even when info is already cached.
    if (mContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      Log.e(TAG, "Please grant Android Camera Permission first");
      return null;
    }

    if (mDeprecatedCameraInfo != null)
      return mDeprecatedCameraInfo;
    try {
      Log.d(TAG, "[BC] getVRCameraInfo, call IVRCamera::getVRCameraInfo");
      // A RemoteException leaves the cache empty and returns null, so the next call fetches again.
      // This call may block in getIVRCamera.
      Bundle bundle = getIVRCamera().getVRCameraInfo(mBinder);
      mDeprecatedCameraInfo = DeprecatedCameraInfo.Companion.from(bundle);
      Log.i(TAG, "getVRCameraInfo " + mDeprecatedCameraInfo.toString());
      return mDeprecatedCameraInfo;
    } catch (RemoteException e) {
      Log.e(TAG, "getVRCameraInfo RemoteException", e);
    }
    return null;
  }

  @Override
  public synchronized int startCamera() {
    Log.i(TAG, "RemoteVRCameraManager synchronized startCamera change setupSurface");
    // Returns 7 when already started, 99 when setup or registration fails, and 0 on success.
    if (mCameraStarted) {
      // already started
      return 7;
    }
    mCameraStarted = true;

    try {
      if (setupSurface()) {
        Log.d(TAG, "[BC] startCamera, call IVRCamera::registerImageUpdateSurface");
        getIVRCamera().registerImageUpdateSurface(mBinder, mImageReader.getSurface());
      } else {
        Log.w(TAG, "startCamera encounter error when setupSurface, return VRCamera.CAMERASTATE_UNKNOWN");
        // setupSurface fails only before it creates the thread or reader, so only the flag needs
        // resetting here.
        mCameraStarted = false;
        return 99;
      }
    } catch (RemoteException e) {
      Log.e(TAG, "startCamera RemoteException", e);
      // A failed start leaves nothing started, so a later start can try again.
      mCameraStarted = false;
      releaseSurface();
      return 99;
    }
    return 0;
  }

  @Override
  public boolean startCameraFromNative() {
    if (mContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      Log.e(TAG, "Please grant Android Camera Permission first");
      return false;
    }

    Log.i(TAG, "RemoteVRCameraManager startCameraFromNative");
    // Repeated native starts are no-ops once this path has started the camera; if startCamera
    // returns 7 because another caller started it, this returns false and mUserStarted stays
    // false.
    if (mUserStarted) {
      return true;
    }
    try {
      int camStatus = startCamera();
      if (camStatus == 0) {
        Log.i(TAG, "RemoteVRCameraManager startCameraFromNative return true");
        mUserStarted = true;
        return true;
      }
      Log.i(TAG, "RemoteVRCameraManager startCameraFromNative return false");
      return false;
    } catch (Exception e) {
      Log.e(TAG, "got exception", e);
    }
    return false;
  }

  @Override
  public synchronized void stopCamera() {
    Log.i(TAG, "RemoteVRCameraManager synchronized stopCamera");
    if (!mCameraStarted) {
      return;
    }
    // The flag is cleared first, and the surface is released in finally even when the remote
    // unregister throws.
    mCameraStarted = false;

    try {
      Log.d(TAG, "[BC] stopCamera, call IVRCamera::unregisterImageUpdateSurface");
      getIVRCamera().unregisterImageUpdateSurface(mBinder);
      Log.i(TAG, "IVRCameraManager stopCamera");
    } catch (RemoteException e) {
      Log.e(TAG, "stopCamera RemoteException", e);
    } finally {
      releaseSurface();
    }
  }

  @Override
  public void stopCameraFromNative() {
    Log.i(TAG, "RemoteVRCameraManager stopCameraFromNative");
    // Only stops a camera that the native start path started, and clears the flag after stopCamera
    // returns.
    if (!mUserStarted) {
      return;
    }
    try {
      stopCamera();
      mUserStarted = false;
    } catch (Exception e) {
      Log.e(TAG, "got exception", e);
    }
  }

  @Override
  public float[] getCameraIntrinsic() {
    Log.i(TAG, "RemoteVRCameraManager getCameraIntrinsic with getStereoCameraIntrinsic binder");
    try {
      Log.d(TAG, "IVRCameraManager getCameraIntrinsic");
      Log.d(TAG, "[BC] getCameraIntrinsic, call IVRCamera::getSteroCameraIntrinsic");
      // Waits for the remote camera like every other remote call; returns null on a
      // RemoteException.
      return getIVRCamera().getStereoCameraIntrinsic(mBinder);
    } catch (RemoteException e) {
      Log.e(TAG, "getCameraIntrinsic RemoteException", e);
    }
    return null;
  }

  @Override
  public void initCameraResource() {
    Log.i(TAG, "initCameraResource - registerCameraListener");
    registerCameraListener();
  }

  @Override
  public void releaseCameraResource() {
    Log.i(TAG, "releaseCameraResource - unregisterCameraListener");
    unregisterCameraListener();
  }

  private boolean setupSurface() {
    Log.i(TAG, "setupSurface");
    // The size comes from the camera info, fetched here if nothing asked for it before the start.
    if (getVRCameraInfo() == null) {
      return false;
    }
    // Only a 0x0 size is rejected; a size with just one zero dimension passes this check.
    if ((mDeprecatedCameraInfo.getImgWidth() == 0) && (mDeprecatedCameraInfo.getImgHeight() == 0)) {
      Log.e(TAG, "setupSurface with wrong size (width,height)=(" + mDeprecatedCameraInfo.getImgWidth() + "," + mDeprecatedCameraInfo.getImgHeight() + ")");
      return false;
    }
    startBackgroundThread();
    // The reader uses the cached size and YUV_420_888, which is the three-plane layout the frame
    // callback reads.
    mImageReader = ImageReader.newInstance(mDeprecatedCameraInfo.getImgWidth(), mDeprecatedCameraInfo.getImgHeight(), ImageFormat.YUV_420_888, /*maxImages*/2);
    mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
    Log.i(TAG, "registerImageUpdateSurface to WaveVR server");
    return true;
  }

  private void releaseSurface() {
    Log.i(TAG, "releaseSurface");
    // The thread is stopped outside the frame callback's lock, so a callback waiting for that
    // lock can finish; the reader is then closed under the same lock as the frame callback.
    Log.i(TAG, "stopBackgroundThread outside ImageReaderSync");
    stopBackgroundThread();
    synchronized (ImageReaderSync) {
      // The null check makes a second release, or a release after a failed setup, do nothing.
      if (mImageReader != null) {
        mImageReader.close();
        mImageReader = null;
      }
    }
  }

  public IVRCameraListener mListener = new IVRCameraListener.Stub() {
    @Override
    public void onCameraAvailable(IVRCamera camera) {
      Log.d(TAG, "IVRCameraListener::onCameraAvailable ivrcamera : " + camera.asBinder());
      synchronized (mLock) {
        mIVRCamera = camera;
        // notifyAll wakes every thread waiting in getIVRCamera, and each one rechecks mIVRCamera.
        mLock.notifyAll();
      }
    }

    @Override
    public void onCameraUnavailable(IVRCamera camera) {
      Log.d(TAG, "IVRCameraListener::onCameraUnavailable : mIVRCamera set to null");
      synchronized (mLock) {
        mIVRCamera = null;
        // Setting null here makes later getIVRCamera calls wait until another onCameraAvailable
        // arrives.
        mLock.notifyAll();
      }
    }
  };

}
