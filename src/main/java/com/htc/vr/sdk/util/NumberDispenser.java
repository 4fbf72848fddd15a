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
        synchronized (lock) {
            return  mNumTaskQueue.isEmpty();
        }
    }

    public boolean isExpiredTaskNumber() {
        // The head expires after more than 10 peeks per queued number without removal, e.g. 3
        // queued allow 30 peeks.
        synchronized (lock) {
            return mCount > (getCountInQueue() * MaximumNumberOfTimes);
        }
    }
    public int getCountInQueue() {
        synchronized (lock) {
            return mNumTaskQueue.size();
        }
    }

    private Integer peekTaskNumber() {
        // The whole peek holds the lock, so the queue, the expired list and the count change
        // together.
        synchronized (lock) {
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
            mCount++;
            Integer peek = mNumTaskQueue.peek();
            if (peek == null) {
                return InvalidNumber;
            }
            mCurrentTaskNumber = peek;
            return peek;
        }
    }

    public void removeTaskNumber(Integer number) {
        synchronized (lock) {
            mNumTaskQueue.remove(number);
            // Every removal resets the peek count, giving the new head a full allowance, and wakes
            // the waiters.
            mCount = 0;
            lock.notifyAll();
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
            return mSEQUENCE_NUMBER;
        }
    }
    private void pushExpiredItem(int sequence) {
        synchronized (lock) {
            mExpiredList.add(sequence);
        }
    }
    private boolean checkExpiredNum(int SequenceNumber) {
        boolean result = false;
        synchronized (lock) {
            if (mExpiredList.contains(SequenceNumber)) {
                mExpiredList.remove(SequenceNumber);
                result = true;
            }
        }
        return result;
    }
    /**
     * Waits until sequence is at the head, then removes it and returns false; returns true if
     * sequence expired or the wait was interrupted, and false at once if the queue is empty.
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
            synchronized (lock) {
                try {
                    // Waits for the head to move instead of spinning, so a peek is counted at
                    // most every 10 ms and the allowance is not used up at once.
                    lock.wait(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return true;
                }
            }
        }
        return false;
    }
}
