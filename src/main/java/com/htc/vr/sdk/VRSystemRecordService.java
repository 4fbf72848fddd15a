/*
 * Runs system screen recording through a native virtual display tied to a given surface, and an
 * mDisplayId of zero or more means recording is active. Recording is started, or restarted after a
 * client pause, only once the client is ready. A request made earlier is kept by setting
 * mNeedRecover and carried out in onClientReady. Client ready and pause notices are moved to the
 * UI thread, where startRecordNative also runs.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

public class VRSystemRecordService extends VRBaseServiceConnector {
    private static final String TAG = "VRSystemRecordService";

    private Surface mSurface = null;
    /**
     * -1 in type and display id means no recording is set up.
     */
    private int mType = -1;
    private int mDisplayId = -1;
    private boolean mNeedRecover = false;

    private boolean mIsClientReady = false;

    public VRSystemRecordService(VRActivityDecorator base) {
        mDecorator = base;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        mOwner = activity;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void triggerClientReady() {
        Log.d(TAG, "triggerClientReady");
        mOwner.runOnUiThread(new Runnable() {
            public void run() {
                onClientReady();
            }
        });
    }

    private void onClientReady() {
        mIsClientReady = true;

        if (!mNeedRecover) {
            return;
        }

        mNeedRecover = false;
        Log.d(TAG, "recover previous record");

        // The old virtual display is removed, and a new one is added for the same surface and
        // type.
        if (mDisplayId >= 0) {
            VRPlatform.nativeVirtualDisplayRemove(mDisplayId);
            mDisplayId = -1;
        }
        startRecordNative();
    }

    public void triggerClientPause() {
        mOwner.runOnUiThread(new Runnable() {
            public void run() {
                onClientPause();
            }
        });
    }

    private void onClientPause() {
        mIsClientReady = false;

        Log.d(TAG, "onClientPause");

        if (mDisplayId < 0) {
            // not in system record
            mNeedRecover = false;
        }
        else {
            // A pause during recording marks it to be rebuilt when the client is ready again.
            mNeedRecover = true;
        }
    }

    public boolean startRecord(Surface surface, int type) {
        Log.d(TAG, "startRecord");
        if (mDisplayId >= 0) {
            // already in system record
            Log.d(TAG, "already in system record state");
            // A result of true only means the start was queued on the UI thread; a failed native
            // add is only logged.
            return false;
        }

        mSurface = surface;
        mType = type;

        mOwner.runOnUiThread(new Runnable() {
            public void run() {
                startRecordNative();
            }
        });
        return true;
    }

    public void startRecordNative() {
        if (!mIsClientReady) {
            Log.d(TAG, "postpone. client is not ready");
            mNeedRecover = true;
            return;
        }

        mDisplayId = VRPlatform.nativeVirtualDisplayAdd(mSurface, mType, 1);
        // On failure, all record state returns to the idle values.
        if (mDisplayId < 0) {
            Log.e(TAG, "fail to system record");
            mSurface = null;
            mDisplayId = -1;
            mType = -1;
        }
    }

    public void stopRecord() {
        Log.d(TAG, "stopRecord");
        if (mDisplayId < 0) {
            Log.d(TAG, "not in system record state");
            return;
        }

        VRPlatform.nativeVirtualDisplayRemove(mDisplayId);

        mSurface = null;
        mDisplayId = -1;
        mType = -1;
    }
}
