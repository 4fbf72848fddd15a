/*
 * Client handle on a remote HMD service. start takes the service's lock-free buffer, wraps it and
 * creates a snapshot, then registers this object's Binder token; stop unregisters the token and
 * frees the buffer. Motion reads fetch the snapshot, parse it into a reused RawMotionTracking and
 * convert that into the caller's MotionTracking. start and stop must alternate, which check on
 * mStarted enforces.
 */
package com.htc.vr.client

import android.os.Binder
import android.os.RemoteException
import com.htc.vr.MotionTracking
import com.htc.vr.component.IVRHmd
import com.htc.vr.core.Logger
import com.htc.vr.core.jni.LockFreeBuffer
import com.htc.vr.fbs.RawMotionTracking
import com.htc.vr.fbs.convertTo

class VRHmd(
    private val mService : IVRHmd,
    private val mReleaseService : () -> Unit
) : AutoCloseable {
    /**
     * Identifies this client to the service in both start and stop; it is the same instance for
     * the object's whole lifetime.
     */
    private val mToken = Binder()
    private val mRawMotionTracking = RawMotionTracking()
    private var mStarted = false

    private var mLockFreeBuffer : LockFreeBuffer? = null
    private var mSnapshot : LockFreeBuffer.Snapshot? = null

    fun start() : Boolean {
        Logger.i("[VRHmd] start")
        // A second start without stop throws IllegalStateException.
        check(!mStarted)

        try {
            val buffer = mService.lockFreeBuffer
            // A null result from from is turned into an exception so that it takes the same
            // cleanup path.
            mLockFreeBuffer = LockFreeBuffer.from(buffer) ?: throw NullPointerException()
            mSnapshot = mLockFreeBuffer!!.createSnapshot()

            val result = mService.start(mToken)

            // Set whenever the remote call returns, even if it returns false, so stop is still
            // needed before the next start.
            mStarted = true
            return result
        }
        catch (e : Exception) {
            Logger.w("[VRHmd] $e")
            e.printStackTrace()
            // On any failure the buffer is released and mStarted stays false.
            cleanup()
        }
        return false
    }

    private fun cleanup() {
        mSnapshot = null
        mLockFreeBuffer?.close()
        mLockFreeBuffer = null
    }

    fun stop() {
        Logger.i("[VRHmd] stop")
        check(mStarted)
        try {
            mService.stop(mToken)
        }
        catch (e : RemoteException) {
            Logger.w("[VRHmd] $e")
            e.printStackTrace()
        }
        cleanup()
        mStarted = false
    }

    fun getRawMotionTracking(rawMotionTracking : RawMotionTracking) : Boolean {
        check(mStarted)
        mSnapshot?.let { snapshot->
            val success = snapshot.fetch()
            // If fetch reports failure, nothing is parsed and the result is false.
            if (!success) {
                return false
            }

            try {
                RawMotionTracking.getRootAsRawMotionTracking(snapshot.byteBuffer, rawMotionTracking)
                return true
            }
            catch (e : Exception) {
                Logger.w("[VRHmd] $e")
                e.printStackTrace()
            }
        }
        return false
    }

    fun getMotionTracking(motionTracking : MotionTracking) : Boolean {
        if (!getRawMotionTracking(mRawMotionTracking)) {
            return false
        }
        try {
            mRawMotionTracking.convertTo(motionTracking)
            return true
        }
        catch (e : Exception) {
            Logger.w("[VRHmd] $e")
            e.printStackTrace()
        }
        return false
    }

    /**
     * Neither stops the service nor frees the buffer; it only runs the release callback.
     */
    override fun close() {
        mReleaseService()
    }
}
