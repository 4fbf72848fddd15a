package com.htc.vr.sdk;

import android.util.Log;

/**
 * The body of the "VRThread": makes the VR context current on this thread and runs the native main
 * loop, which returns only when native quits.
 */
public class VRMain implements Runnable {
    private static final String TAG = "VRMain";
    private final VRAndroidContext mVRContext;

    public VRMain(VRAndroidContext vrContext) {
        mVRContext = vrContext;
    }

    @Override
    public void run() {
        // Made current first, because native init runs the loop on this thread and does not return
        // until it ends.
        mVRContext.makeCurrent();
        Log.i(TAG, "native main loop start");
        int result = RenderBase.nativeInit(RenderBase.mSingleton.getArguments());
        // The result is only logged, and nothing acts on it.
        Log.i(TAG, "native main loop end: " + result);
    }
}
