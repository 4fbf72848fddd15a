package com.htc.vr.sdk.overlay;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Cycles through a numbered image sequence, either decoded from assets each tick or taken from a
 * caller-supplied Bitmap list, and hands each frame to the OnDrawListener on the Handler's thread.
 */
public class ImageSlider {
    private static final String TAG = "ImageSlider";
    private boolean mIsStarted = false;
    private OnDrawListener mOnDrawListener = null;
    private OnErrorListener mOnErrorListener = null;
    private String mFileNamePrefix = "Loading_128_80f/Loading_128_80f_0";
    private String mFileExt = ".png";
    private int mDefaultWidth = 128;
    private int mDefaultHeight = 128;
    private int mWidth  = 128;
    private int mHeight = 128;
    private Context mContext = null;
    /**
     * Created with no Looper argument, so the ImageSlider must be constructed on a thread that has
     * a Looper; every frame callback then runs on that thread.
     */
    private Handler mHandler = new Handler();
    private int mDefaultImageFileStartIndex = 1;
    private int mImageFileIndex = 1;
    private int mImageFileIndexMax = 80;
    private List<Bitmap> mBitmap;
    /**
     * 16 ms plus 666666 ns gives about 16.67 ms per frame, roughly 60 frames per second.
     */
    private int mImageSlideMs = 16;
    private int mImageSlideNs = 666666;

    public interface OnDrawListener {
        abstract void onDraw(Bitmap bitmap);
    }

    public interface OnErrorListener {
        abstract boolean onError();
    }

    /** This ImageSlider constructor slides through numbered image files in the assets directory.
     * @param context "context" used to get assets directory.
     * @param imageFileStartIndex The index of the first image file.
     * @param imageFileIndexMax The index of the last image file.
     * @param fileNamePrefix The path prefix of the image files, e.g. "Loading_128_80f/Loading_128_80f_0".
     * @param fileExt The file extension of the image files, e.g. ".png" */
    public ImageSlider(Context context, int imageFileStartIndex, int imageFileIndexMax, String fileNamePrefix, String fileExt) {
        mContext = context;
        mDefaultImageFileStartIndex = imageFileStartIndex;
        mImageFileIndex = mDefaultImageFileStartIndex;
        mImageFileIndexMax = imageFileIndexMax;
        mFileNamePrefix = fileNamePrefix;
        mFileExt = fileExt;

        // Each pass draws one frame, sleeps on the Handler's thread, then posts itself again; the
        // loop ends only through stop(), an error, or a missing file.
        mRunnable = new Runnable() {
            public void run() {
                if (!mIsStarted) {
                    Log.d(TAG, "mIsStarted = " + mIsStarted);
                    return;
                }
                // In this mode an error stops the slider, unlike the list mode, which keeps
                // posting and retries on the next pass.
                if(mOnErrorListener != null) {
                    if(mOnErrorListener.onError()) {
                        Log.d(TAG, "onError occurred, stop runnable");
                        stop();
                        return;
                    }
                }
                // Run
                String fileName = getLoadingFileName(mImageFileIndex++);
                // A null or empty file name ends the loop to avoid an infinite runnable
                if (fileName != null && !fileName.isEmpty()) {
                    Bitmap SurfaceOverlayBitmap = getBitmapFromAsset(fileName);
                    if ( SurfaceOverlayBitmap == null) {
                        Log.d(TAG, "Invalid fileName from asset folder = " + fileName + "reset ImageSliders");
                        // A missing asset stops the slider, which resets the index, so a later
                        // start() can run it again.
                        stop();
                        return;
                    }
                    // update onDraw
                    if (mOnDrawListener!=null && SurfaceOverlayBitmap!=null) {
                        mOnDrawListener.onDraw(SurfaceOverlayBitmap);
                    }
                    if (SurfaceOverlayBitmap != null) {
                      // The bitmap is recycled right after onDraw returns, so a listener must copy
                      // or finish with the pixels inside onDraw.
                      SurfaceOverlayBitmap.recycle();
                      SurfaceOverlayBitmap = null;
                    }
                    // reset ImageFileIndex
                    if (mImageFileIndex > mImageFileIndexMax) {
                        mImageFileIndex = mDefaultImageFileStartIndex;
                    }
                    try {
                        // This sleep blocks the Handler's thread, which sets the frame rate but
                        // also delays any other work queued on it.
                        Thread.sleep(mImageSlideMs, mImageSlideNs);
                    } catch (Exception e) {
                        //ignore
                    }
                    // continue loop
                    mHandler.post(mRunnable);
                }
                else {
                    Log.d(TAG, "Invalid fileName = " + fileName + "reset ImageSliders");
                    mImageFileIndex = mDefaultImageFileStartIndex; // reset ImageFileIndex
                    return;
                }
            }
        };
        Log.d(TAG, "ImageSlider() mImageFileIndex = " + mImageFileIndex + ", mImageFileIndexMax = " + mImageFileIndexMax + ", mFileNamePrefix = " + mFileNamePrefix + ", mFileExt = " + mFileExt);
    }

    /** This ImageSlider constructor slides through a list of ready-made bitmaps.
     * @param context "context" used to get assets directory.
     * @param list Caller needs to transfer all images ready to use in a Bitmap list*/
    public ImageSlider(Context context, List<Bitmap> list) {
        // The list is kept by reference, and frames are never recycled here, so the caller owns
        // the bitmaps.
        mContext = context;
        mBitmap = list;

        mDefaultImageFileStartIndex = 0;
        mImageFileIndex = mDefaultImageFileStartIndex;

        mRunnable = new Runnable() {
            public void run() {
                if (!mIsStarted) {
                    Log.d(TAG, "mIsStarted = " + mIsStarted);
                    return;
                }
                if(mOnErrorListener != null) {
                    if (mOnErrorListener.onError()) {
                        mHandler.post(mRunnable);
                        return;
                    }
                }

                // Run
                // update onDraw
                Bitmap SurfaceOverlayBitmap = mBitmap.get(mImageFileIndex++);
                if (mOnDrawListener!=null && SurfaceOverlayBitmap!=null) {
                    mOnDrawListener.onDraw(SurfaceOverlayBitmap);
                } else {
                    Log.d(TAG, "cannot find index = " + mImageFileIndex);
                }
                // reset ImageFileIndex
                if (mImageFileIndex == mBitmap.size()) {
                    mImageFileIndex = mDefaultImageFileStartIndex;
                }
                try {
                    Thread.sleep(mImageSlideMs, mImageSlideNs);
                } catch (Exception e) {
                    //ignore
                }
                // continue loop
                mHandler.post(mRunnable);
            }
        };
        Log.d(TAG, "ImageSlider() mBitmap.size = " + mBitmap.size());
    }

    /** Set OnDrawListener for producing after you call "start". */
    public void setOnDrawListener(OnDrawListener listener) {
        mOnDrawListener = listener;
    }

    /** Set OnErrorListener to listen the Error. */
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    private Runnable mRunnable;

    /** Start to run. */
    public void start() {
        if (mIsStarted) {
            Log.d(TAG, "start() failed, please call stop()");
            return;
        }
        // Resets the index and drops any queued pass before the first post, so each start begins
        // at the first frame.
        stop();
        Log.d(TAG, "start()");
        mIsStarted = true;
        mHandler.post(mRunnable);
    }

    /** Stop to run. */
    public void stop() {
        Log.d(TAG, "stop()");
        mImageFileIndex = mDefaultImageFileStartIndex;
        mHandler.removeCallbacks(mRunnable);
        // Clearing the flag also halts a pass already running, because it checks mIsStarted when
        // it reaches the top.
        mIsStarted = false;
    }

    /** Set the resized width and height for the every image inside the slide. */
    public void setResize(int width, int height) {
        mWidth = width;
        mHeight = height;
        Log.d(TAG, "setResize() mWidth = " + mWidth + ", mHeight = " + mHeight);
    }
    
    /** Set the time between the picture. */
    public void setSlideMs(int slideMs) {
        mImageSlideMs = slideMs;
        Log.d(TAG, "setSlideMs() mImageSlideMs = " + mImageSlideMs);
    }
    
    /** Set the time between the picture nanoseconds. */
    public void setSlideNs(int slideNs) {
        mImageSlideNs = slideNs;
        Log.d(TAG, "setSlideNs() mImageSlideNs = " + mImageSlideNs);
    }

    /**
     * Returns null when the asset cannot be opened; otherwise it scales to mWidth x mHeight if the
     * decoded size differs.
     */
    public Bitmap getBitmapFromAsset(String strName) {
        AssetManager assetManager;
        assetManager = mContext.getAssets();
        Bitmap SurfaceOverlayBitmap = null;

        try (InputStream in = assetManager.open(strName)) {
            SurfaceOverlayBitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.d(TAG, "getBitmapFromAsset() e = " + e);
            SurfaceOverlayBitmap = null;
        }

        if (SurfaceOverlayBitmap != null) {
            // These record the size of the last decoded image, not the size configured at
            // construction.
            mDefaultWidth  = SurfaceOverlayBitmap.getWidth();
            mDefaultHeight = SurfaceOverlayBitmap.getHeight();
        }

        if (SurfaceOverlayBitmap != null) {
            // Resize is needed.
            if (mWidth != mDefaultWidth || mHeight != mDefaultHeight) {

                Bitmap newBitmap = Bitmap.createScaledBitmap(SurfaceOverlayBitmap, mWidth, mHeight, true);
                // The unscaled original is recycled once the scaled copy exists, so the caller
                // receives only one bitmap to recycle.
                SurfaceOverlayBitmap.recycle();
                SurfaceOverlayBitmap = newBitmap;
            }
        }
        return SurfaceOverlayBitmap;
    }

    /**
     * Pads the index to three digits: prefix "..._0" with index 7 gives "..._0007.png". Negative
     * indices yield "", which ends the loop.
     */
    public String getLoadingFileName(int index) {
        if (index >= 0) {
            return mFileNamePrefix + String.format("%03d", index) + mFileExt;
        }
        else {
            return "";
        }
    }
}
