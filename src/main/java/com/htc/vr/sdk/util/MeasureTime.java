/*
 * Named stopwatches for profiling, kept in one static map and gated by one global switch.
 * start(label) creates the timer on first use and starts it. pause(label) adds the elapsed time to
 * that label's running max, min and average and logs them. stop(label) resets the statistics but
 * keeps the entry. start and pause do nothing while the switch is off.
 */
package com.htc.vr.sdk.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MeasureTime {
	private static final String TAG = "MeasureTime";
	private static Map<String, MeasureTime> mMeasureTimeMap = new HashMap<>();
	private static boolean mEnable = false;

	private String mLabel = "";
	private boolean mStarted = false;
	/**
	 * Counted at start, so the logged average divides the summed pauses by the number of starts.
	 */
	private long mExecuteTimes = 0;
	private long mStartTime = 0;
	private double mMaxMilliseconds = 0.0d;
	private double mMinMilliseconds = 0.0d;
	private double mSumMilliseconds = 0.0d;

	private MeasureTime(String label) {
		mLabel = label;
	}

	public synchronized void start() {
		// A second start before a pause is ignored, so the running interval keeps its first start
		// time.
		if (! mEnable || mStarted) return;

		mStarted = true;
		mStartTime = System.nanoTime();
		mExecuteTimes++;
	}

	public synchronized void pause() {
		// A pause without a running start has nothing to measure.
		if (! mEnable || ! mStarted) return;

		long endTime = System.nanoTime();

		double milliseconds = (endTime - mStartTime) / 1000d / 1000d;

		// A minimum of 0 means no sample yet, so the first pause seeds it. For pauses of 4 ms and
		// then 2 ms, this gives max 4, min 2 and avg 3.
		if (mMinMilliseconds == 0d) {
			mMinMilliseconds = milliseconds;
		}

		mSumMilliseconds += milliseconds;

		if (milliseconds > mMaxMilliseconds) {
			mMaxMilliseconds = milliseconds;
		}
		if (milliseconds < mMinMilliseconds) {
			mMinMilliseconds = milliseconds;
		}



		Log.d(TAG, mLabel + "() Current = " + milliseconds + " ms");
		Log.d(TAG, mLabel + "() Max = " + mMaxMilliseconds + " ms");
		Log.d(TAG, mLabel + "() Min = " + mMinMilliseconds + " ms");
		Log.d(TAG, mLabel + "() Avg = " + (mSumMilliseconds/(double)mExecuteTimes) + " ms");
		// Clearing the flag lets the next start open a new interval.
		mStarted = false;
	}

	public synchronized void stop() {
		mExecuteTimes = 0;
		mStartTime = 0;
		mMaxMilliseconds = 0.0d;
		mMinMilliseconds = 0.0d;
		mSumMilliseconds = 0.0d;
		mStarted = false;
	}

	public static synchronized void start(String label) {
		// The static methods share one lock, since all labels share the one static map.
		if (! mMeasureTimeMap.containsKey(label)) {
			// Timers are created lazily here only; pause and stop on an unknown label return
			// without creating one.
			mMeasureTimeMap.put(label, new MeasureTime(label));
		}

		MeasureTime mt = mMeasureTimeMap.get(label);
		if (mt != null) mt.start();
	}

	public static synchronized void pause(String label) {
		if (! mMeasureTimeMap.containsKey(label)) {
			return;
		}

		MeasureTime mt = mMeasureTimeMap.get(label);
		if (mt != null) mt.pause();
	}

	public static synchronized void stop(String label) {
		if (! mMeasureTimeMap.containsKey(label)) {
			return;
		}

		MeasureTime mt = mMeasureTimeMap.get(label);
		if (mt != null) mt.stop();

	}

	public static void setEnable(boolean enable) {
		mEnable = enable;
	}

	public static void clear() {
		mMeasureTimeMap.clear();
	}
}
