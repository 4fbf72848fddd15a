/*
 * Turns one or two touch pointers into a clamped horizontal and vertical viewport offset and
 * passes it to VRPlatform. Callers register pointers with addTouchPoint, feed movement through
 * setMovePoint, and call run(). run() reads the shared pointer maps and the previous ratio. An
 * unmoved touch sets the offset from its absolute position relative to the screen centre, and once
 * it has moved, each run adds the last movement delta instead. Touches outside a central strip
 * reset the offset to zero.
 */
package com.htc.vr.sdk;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.Display;

public class VRViewportWorker implements Runnable {
	private static final String TAG = "VRViewportWorker";

	private int mDisplayWidth;
	private int mDisplayHeight;

	private int mHalfDisplayWidth;
	private int mHalfDisplayHeight;

	/**
	 * Last applied offsets as fractions of display width and height, each kept within plus or
	 * minus mRatioLimit; getViewportRatio returns this same array, which run() overwrites.
	 */
	private float[] mViewportRatio = new float[2];

	private SparseArray<PointF[]> mTouchPointers =  new SparseArray<PointF[]>();
	/**
	 * Per pointer id this is false until setMovePoint first runs for it, then true, which switches
	 * run() from absolute to delta mode.
	 */
	private SparseArray<Boolean> mTouchTypes =  new SparseArray<Boolean>();

	private float mRatioLimit = 0.2f;
	private float mYCompensation = 0.0f;

	private boolean mSupportSvr;

	private RectF mActiveRegion;

	public VRViewportWorker(Display display, boolean support_svr) {
		mSupportSvr = support_svr;

		setDisplaySize(display.getWidth(), display.getHeight());
	}

	public void setDisplaySize(int width, int height) {
		mDisplayWidth = width;
		mDisplayHeight = height;

		mHalfDisplayWidth = mDisplayWidth / 2;
		mHalfDisplayHeight = mDisplayHeight / 2;

		// The active strip covers a quarter of the width around the centre at full height; for a
		// 1440-wide display h is 180, so x runs from 540 to 900.
		float h = mDisplayWidth * 0.125f;
		mActiveRegion = new RectF(mHalfDisplayWidth - h, 0, mHalfDisplayWidth + h, mDisplayHeight);
	}

	public void setLimit(float limit) {
		mRatioLimit= limit;
	}

	public void setYCompensation(float offset) {
		mYCompensation = offset;
	}

	public void setMovePoint(int pointer_id, float x, float y) {
		PointF[] p = mTouchPointers.get(pointer_id);
		if (p == null) {
			return;
		}
		mTouchTypes.put(pointer_id, true);

		// p[0] holds the latest position and p[1] the delta from the previous one, so arrays
		// passed to addTouchPoint need at least two points; moves for unregistered ids are
		// ignored.
		p[1].x = x - p[0].x;
		p[1].y = y - p[0].y;
		p[0].x = x;
		p[0].y = y;
	}

	public float[] getViewportRatio() {
		return mViewportRatio;
	}

	public PointF[] getTouchPoint(int pointer_id) {
		return mTouchPointers.get(pointer_id);
	}

	public int getTouchPointSize() {
		return mTouchPointers.size();
	}

	public void addTouchPoint(int pointer_id, PointF[] p) {
		mTouchPointers.put(pointer_id, p);
		mTouchTypes.put(pointer_id, false);
	}

	public void removeTouchPoint(int pointer_id) {
		mTouchPointers.remove(pointer_id);
		mTouchTypes.remove(pointer_id);
	}

	public void clearTouchPoint() {
		mTouchPointers.clear();
		mTouchTypes.clear();
	}


    @Override
	public void run() {
		int size = mTouchPointers.size();
		if (size == 1) {
			// Pointers are looked up by the ids 0 and 1, not by position in the map.
			PointF[] p = mTouchPointers.get(0);
			if (p == null) {
				return;
			}

			if (!mActiveRegion.contains(p[0].x, p[0].y)) {
				mViewportRatio[0] = mViewportRatio[1] = 0.0f;
				VRPlatform.setViewportOffset(mViewportRatio[0], -mViewportRatio[1], mSupportSvr);
				return;
			}

			float[] tmp = new float[2];
			boolean type = mTouchTypes.get(0);
			if(!type) {
				// Example on a 1440x1280 display with x=800 and y=1000: tmp becomes 0.0556 and
				// 0.28125, and the clamp below cuts the second to 0.2.
				tmp[0] = (p[0].x - mHalfDisplayWidth) / mDisplayWidth;
				tmp[1] = (p[0].y - mHalfDisplayHeight) / mDisplayHeight;
			} else {
				tmp[0] = mViewportRatio[0] + p[1].x / mDisplayWidth;
				tmp[1] = mViewportRatio[1] + p[1].y / mDisplayHeight;
			}

			for (int i = 0; i < 2; i++) {
				if (tmp[i] > mRatioLimit) {
					mViewportRatio[i] = mRatioLimit;
				} else if (tmp[i] < -mRatioLimit) {
					mViewportRatio[i] = -mRatioLimit;
				} else {
					mViewportRatio[i] = tmp[i];
				}
			}

			// The vertical ratio is negated before it is passed on.
			VRPlatform.setViewportOffset(mViewportRatio[0], -mViewportRatio[1], mSupportSvr);
		} else if (size == 2) {
			PointF[] p0 = mTouchPointers.get(0);
			PointF[] p1 = mTouchPointers.get(1);
			if (p0 == null || p1 == null) {
				return;
			}

			if (!mActiveRegion.contains(p0[0].x, p0[0].y) || !mActiveRegion.contains(p1[0].x, p1[0].y)) {
				mViewportRatio[0] = mViewportRatio[1] = 0.0f;
				VRPlatform.setViewportOffset(mViewportRatio[0], -mViewportRatio[1], mSupportSvr);
				return;
			}

			float[] tmp = new float[2];
			// Only pointer 0's moved flag picks the mode for the pair.
			boolean type = mTouchTypes.get(0);
			if(!type) {
				tmp[0] = ((p0[0].x + p1[0].x) * 0.5f - mHalfDisplayWidth) / mDisplayWidth;

				float y = (p0[0].y + p1[0].y) * 0.5f;
				// The midpoint's Y is measured from a centre shifted by mYCompensation times the
				// display height.
				tmp[1] = (y - (mHalfDisplayHeight + mYCompensation * mDisplayHeight)) / mDisplayHeight;
			} else {
				tmp[0] = mViewportRatio[0] + (p0[1].x + p1[1].x) * 0.5f / mDisplayWidth;
				tmp[1] = mViewportRatio[1] + (p0[1].y + p1[1].y) * 0.5f / mDisplayHeight;
			}

			for (int i = 0; i < 2; i++) {
				if (tmp[i] > mRatioLimit) {
					mViewportRatio[i] = mRatioLimit;
				} else if (tmp[i] < -mRatioLimit) {
					mViewportRatio[i] = -mRatioLimit;
				} else {
					mViewportRatio[i] = tmp[i];
				}
			}

			VRPlatform.setViewportOffset(mViewportRatio[0], -mViewportRatio[1], mSupportSvr);
		}
	}
}
