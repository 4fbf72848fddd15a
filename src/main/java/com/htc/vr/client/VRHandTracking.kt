/*
 * Client-side handle on a remote hand tracker: it builds a VRHandModule whose callbacks forward
 * start, stop and buffer requests to the IVRHandTrackerManager, sending a version profile bundle
 * on start. Tracking reads parse the module's current buffer into one reused RawHandTracking, then
 * convert it into the caller's HandTracking. Notify results from the service are passed on to the
 * Listener, and close shuts the module before calling the release callback.
 */
package com.htc.vr.client

import android.os.Bundle
import com.htc.vr.HandTracking
import com.htc.vr.core.BuildConfig
import com.htc.vr.core.IVRHandTrackerManager
import com.htc.vr.core.Logger
import com.htc.vr.core.ResultConstant
import com.htc.vr.core.VRClientProfile
import com.htc.vr.fbs.RawHandTracking
import com.htc.vr.fbs.convertTo
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture

class VRHandTracking(
    private val service : IVRHandTrackerManager,
    private val listener : Listener,
    private val mReleaseService : () -> Unit
) : AutoCloseable {

    interface Listener {
        fun onNotify(event:Int, timestamp: Long)
    }

    private val TAG = "[${javaClass.name}]"
    /**
     * Client version profile, turned into a Bundle on every start request.
     */
    private val config = VRClientProfile(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)

    /**
     * Each lambda is the module's route to the service, with the binder argument supplied by the
     * module.
     */
    private val remote = VRHandModule(TAG,
        service.asBinder(),
        { binder, cb ->
            service.start(binder, config.toBundle(), cb)
        },
        { binder ->
            service.stop(binder)
        },
        { binder ->
            service.getLockFreeBuffer(binder)
        },
        { resultCode, resultData ->
            onReceiveResult(resultCode, resultData)
        }
    )

    val closed : CompletableFuture<Unit>
        get() = remote.closed

    private fun onReceiveResult(resultCode :Int, resultData : Bundle) {
        // Only ResultConstant.notify is handled and any other code is ignored; missing keys give
        // the Bundle defaults 0 and 0L.
        when (resultCode) {
            ResultConstant.notify -> {
                val event = resultData.getInt("event")
                val timestamp = resultData.getLong("timestamp")
                listener.onNotify(event, timestamp)
            }
        }
    }

    /**
     * A single parse target reused by every getTracking call, so each read overwrites the previous
     * contents.
     */
    private val mRawTracking = RawHandTracking()

    private fun getTracking(raw : RawHandTracking) : Boolean {
        val buffer = remote.getBuffer()
        // A null buffer means there is nothing to parse, so the method returns false.
        if (buffer != null) {
            try {
                RawHandTracking.getRootAsRawHandTracking(buffer, raw)
                return true
            } catch (e : Exception) {
                Logger.w("$TAG $e")
                e.printStackTrace()
            }
        }
        return false
    }

    fun getTracking(data : HandTracking) : Boolean {
        if (!getTracking(mRawTracking)) {
            return false
        }

        try {
            // Parse or conversion errors are logged and reported as false rather than thrown.
            mRawTracking.convertTo(data)
            return true
        } catch (e : Exception) {
            Logger.w("$TAG $e")
            e.printStackTrace()
        }

        return false
    }

    fun start() : Boolean {
        return remote.start()
    }

    fun stop() {
        remote.stop()
    }

    fun getBuffer() : ByteBuffer? {
        return remote.getBuffer()
    }

    override fun close() {
        // The module is closed first, and only then is the service handed back through the release
        // callback.
        remote.close()
        mReleaseService()
    }
}
