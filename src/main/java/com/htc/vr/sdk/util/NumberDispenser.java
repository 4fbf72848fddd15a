package com.htc.vr.sdk.util;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Hands out increasing serial numbers and lets threads wait until their number reaches the queue
 * head, so tasks proceed in issue order.
 */
public class NumberDispenser {
    private static String TAG = "NumberDispenser";
    private final Object lock = new Object();
    /**
     * Never assigned, so it is 0; serial numbers start at 1 and so never equal it.
     */
    public static int InvalidNumber;
    private static int MaximumNumberOfTimes = 10;
    private Queue<Integer> mNumTaskQueue = new LinkedList<Integer>();
    private Queue<Integer> mExpiredList = new LinkedList<Integer>();
    private int mCurrentTaskNumber = 0;
    private int mSEQUENCE_NUMBER = 0;
    private int mCount = 0;

    public NumberDispenser() {
        mSEQUENCE_NUMBER = 0;
        mCurrentTaskNumber = 0;
    }

    public void release() {
        synchronized (lock) {
            mNumTaskQueue.clear();
            mExpiredList.clear();
            mCount = 0;
        }
    }
    public boolean isEmptyTaskNumber() {
        return  mNumTaskQueue.isEmpty();
    }

    public boolean isExpiredTaskNumber() {
        // The head expires after more than 10 peeks per queued number without removal, e.g. 3
        // queued allow 30 peeks.
        return mCount > (getCountInQueue() * MaximumNumberOfTimes);
    }
    public int getCountInQueue() {
        return mNumTaskQueue.size();
    }

    private Integer peekTaskNumber() {
        if (isEmptyTaskNumber()) {
            return InvalidNumber;
        }
        // An expired head is moved to the expired list and dropped so waiters behind it are not
        // blocked forever.
        if (isExpiredTaskNumber()) {
            Integer oldnum = mNumTaskQueue.peek();
            pushExpiredItem(oldnum);
            removeTaskNumber(oldnum);
            if (isEmptyTaskNumber()) {
                return InvalidNumber;
            }
        }
        synchronized (lock) {
            mCount++;
        }
        Integer peek = mNumTaskQueue.peek();
        if (peek == null) {
            return InvalidNumber;
        }
        mCurrentTaskNumber = peek;
        return peek;
    }

    public void removeTaskNumber(Integer number) {
        synchronized (lock) {
            mNumTaskQueue.remove(number);
            // Every removal resets the peek count, giving the new head a full allowance.
            mCount = 0;
        }
    }
    public int getCurrentSerialNumber() {
        return mSEQUENCE_NUMBER;
    }
    public int getNextSerialNumber() {
        synchronized (lock) {
            // Wraps to 1 after Integer.MAX_VALUE, so 0 is never issued.
            mSEQUENCE_NUMBER = mSEQUENCE_NUMBER < Integer.MAX_VALUE ? mSEQUENCE_NUMBER + 1 : 1;
            mNumTaskQueue.add(mSEQUENCE_NUMBER);
        }
        return mSEQUENCE_NUMBER;
    }
    private void pushExpiredItem(int sequence) {
        synchronized (lock) {
            mExpiredList.add(sequence);
        }
    }
    private boolean checkExpiredNum(int SequenceNumber) {
        boolean result = false;
        if (mExpiredList.contains(SequenceNumber)) {
            synchronized (lock) {
                mExpiredList.remove(SequenceNumber);
            }
            result = true;
        }
        return result;
    }
    /**
     * Busy-waits with yield until sequence is at the head, then removes it and returns false;
     * returns true if sequence expired, and false at once if the queue is empty.
     */
    public boolean waitForSerialNumber(int sequence) {
        while(!isEmptyTaskNumber()) {
            int serialNumber = peekTaskNumber();
            if (sequence == serialNumber) {
                removeTaskNumber(serialNumber);
                break;
            }
            if (checkExpiredNum(sequence)) {
                Log.e(TAG, "Error: The SerialNumber(" + sequence + ") is expired. thread suspend.");
                return true;
            }
            Thread.yield();
        }
        return false;
    }
}
