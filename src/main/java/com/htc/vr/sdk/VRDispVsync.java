/*
 * Passes each display frame's vsync time to native code through the Choreographer of the thread
 * that built it. Once started, it posts itself as a frame callback and posts itself again from
 * doFrame. init and clean set up and release the native side around this loop.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.view.Choreographer;

/**
 * Signals the native runtime on every display vsync between startinvalOnVsync and
 * stopinvalOnVsync. Built on the main thread, whose Choreographer it uses.
 */
public class VRDispVsync implements Choreographer.FrameCallback {
    /**
     * getInstance returns the calling thread's Choreographer, which needs a Looper on that thread.
     */
    private final Choreographer mChoreographer = Choreographer.getInstance();
    private boolean mStarted = false;

    public VRDispVsync(Context context) {
    }

    public void init() {
        nativeInit();
    }

    public void startinvalOnVsync() {
        // The flag keeps the callback from being posted twice, which would signal native twice per
        // frame.
        if (!mStarted) {
            mStarted = true;
            mChoreographer.postFrameCallback(this);
        }
    }

    public void stopinvalOnVsync() {
        mStarted = false;
        mChoreographer.removeFrameCallback(this);
    }

    public void clean() {
        stopinvalOnVsync();
        nativeClean();
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // A callback already dispatched can still arrive after stop, and this check drops it.
        if (mStarted) {
            nativeOnVsync(frameTimeNanos);
            // A frame callback fires once, so it is posted again to reach the next vsync.
            mChoreographer.postFrameCallback(this);
        }
    }

    private native void nativeInit();
    private native void nativeOnVsync(long frameTimeNanos);
    private native void nativeClean();
}
