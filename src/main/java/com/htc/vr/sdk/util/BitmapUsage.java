/*
 * Tracks an estimated total of bitmap memory, in megabytes, against a cap set at a fraction of the
 * heap limit. Bitmaps made through createBitmap or reported with plusSize add to the total, and
 * the recycle and minusSize calls subtract from it. All updates to the total go through one lock.
 * checkAndWaitBitmapUsage polls the total briefly and reports OnLowMemory while it stays over the
 * cap.
 */
package com.htc.vr.sdk.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.htc.vr.sdk.overlay.VROverlayError;

public class BitmapUsage {
	private static String TAG = "BitmapUsage";
	private static final float DefaultUsageRatio = 0.15f;
	private static final float BitmapSizeUnit = (1024 * 1024);
	private static final int DefaultWaitTimeWhenLowMemory = 10;
	private static final int MaxWaitTimeWhenLowMemory = 60;
	/**
	 * Static, so a wait set on any instance applies to all of them.
	 */
	private static int mWaitTimeWhenLowMemory = DefaultWaitTimeWhenLowMemory;
	private final Object lock = new Object();
	private float mTotalBitmapSize = 0;
	private float mMaxTotalBitmapSize = 0;
	private float mUsageRatio = DefaultUsageRatio;
	private int mMemoryThreshold = 1024;
    public void setWaitTimeWhenLowMemory(int wait) {
    	if (wait > MaxWaitTimeWhenLowMemory) {
    		Exception e = new RuntimeException("The max value(>"+MaxWaitTimeWhenLowMemory+") of WaitTime is invalid.");
    	}
        // Values at or below 10 become 10, so checkAndWaitBitmapUsage gets at least ten polls
        // before giving up.
        mWaitTimeWhenLowMemory = wait <= DefaultWaitTimeWhenLowMemory ? DefaultWaitTimeWhenLowMemory : wait;
    }
	private void calculateMaxTotalBitmapSize(float ratio) {
		synchronized (lock) {
			mUsageRatio = ratio;
			// Shifting maxMemory right by 20 gives the heap limit in whole megabytes. With a 512
			// MB limit and the default ratio of 0.15, the cap is 76.8 MB.
			mMaxTotalBitmapSize = (Runtime.getRuntime().maxMemory()>>20) * mUsageRatio;
		}
	}

	public BitmapUsage() {
	    calculateMaxTotalBitmapSize(DefaultUsageRatio);
	}
	public BitmapUsage(float ratio) {
	    calculateMaxTotalBitmapSize(ratio);
	}

    public Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        Bitmap renderBitmap=Bitmap.createBitmap(width, height, config);
        plusSize(renderBitmap);
        return renderBitmap;
    }

	private void recycleAndCheckBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        if (!bitmap.isRecycled()) bitmap.recycle();
    }
    public void recycleAndMinusBitmap(int memsize, Bitmap bitmap) {
        recycleAndCheckBitmap(bitmap);
        // The amount subtracted comes from memsize, not from the bitmap, so it must match what was
        // added for this bitmap.
        minusSize(memsize);
    }
    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        // The size is read before recycle, so the amount subtracted is the bitmap's own byte
        // count.
        float size = getBitmapSize(bitmap);
        bitmap.recycle();
        minus(size);
    }
    private int getByteCount(Bitmap bitmap) {
        if (bitmap == null) return 0;
        return bitmap.getByteCount();
    }
	public float getBitmapSize(Bitmap bitmap) {
		return getBitmapSize(getByteCount(bitmap));
	}
	public int plusSize(Bitmap bitmap) {
	    int byteCount = getByteCount(bitmap);
	    plusSize(byteCount);
	    return byteCount;
	}
	public int minusSize(Bitmap bitmap) {
	    int byteCount = getByteCount(bitmap);
	    minusSize(byteCount);
        return byteCount;
	}
	public void plusSize(int memsize) {
		float size = getBitmapSize(memsize);
		plus(size);
	}
	public void minusSize(int memsize) {
		float size = getBitmapSize(memsize);
		minus(size);
	}
	private void plus(float size) {
		synchronized (lock) { mTotalBitmapSize += size; }
	}
	private void minus(float size) {
		synchronized (lock) { mTotalBitmapSize -= size; }
	}

	public boolean isOverUsage() {
	    return mTotalBitmapSize > mMaxTotalBitmapSize;
	}

	public VROverlayError checkAndWaitBitmapUsage() {
        boolean isOver = true;
        // Each pass checks the total and then sleeps 1 ms. With the default wait of 10, that is at
        // most ten checks, about 10 ms, and the loop stops at the first check that finds the total
        // at or under the cap.
        for (int i = 0; isOver && (i < mWaitTimeWhenLowMemory); i++) {
            isOver = isOverUsage();
			try {
				Thread.currentThread().sleep(1);
			} catch (InterruptedException e) {
				Log.d(TAG, "checkAndWaitBitmapUsage() e = " + e);
			}
        }
        if (isOver) {
            Log.d(TAG, "Out of bitmap usage : (TotalBitmapSize= " + mTotalBitmapSize + "MB , mMaxTotalBitmapSize = " + mMaxTotalBitmapSize + " MB)");
            return VROverlayError.OnLowMemory;
        }
		return VROverlayError.None;
	}

	private float getBitmapSize(int memsize) {
		// Converts bytes to megabytes: a 1024 by 1024 ARGB_8888 bitmap has 4194304 bytes, which
		// gives 4.0.
		return (float)memsize / BitmapSizeUnit;
	}
	public void clear() {
		synchronized (lock) { mTotalBitmapSize = 0; }
	}
	public int getMemoryThreshold() {
	    return mMemoryThreshold;
	}
}
