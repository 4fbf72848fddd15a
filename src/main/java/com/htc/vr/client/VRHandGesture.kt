/*
 * Wraps a hand-gesture service binder in a VRHandModule whose start, stop and buffer callbacks
 * forward to that service, and passes notify results on to the Listener. getState reads the latest
 * shared snapshot into one reused RawHandGestureState and converts it into the caller's
 * HandGestureState. start() must come before getState or getBuffer, because the module checks that
 * it was started. close() closes the module and then runs the release callback.
 */
package com.htc.vr.client

import android.os.Bundle
import com.htc.vr.HandGestureState
import com.htc.vr.core.BuildConfig
import com.htc.vr.core.IVRHandGestureManager
import com.htc.vr.core.Logger
import com.htc.vr.core.ResultConstant
import com.htc.vr.core.VRClientProfile
import com.htc.vr.fbs.RawHandGestureState
import com.htc.vr.fbs.convertTo
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture

class VRHandGesture(
    private val service: IVRHandGestureManager,
    private val listener: Listener,
    private val mReleaseService: () -> Unit
) : AutoCloseable {

    private val TAG = "[${javaClass.name}]"

    private val config = VRClientProfile(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)

    interface Listener {
        fun onNotify(event: Int, timestamp: Long)
    }

    private fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        // Only notify codes reach the listener; any other result code is dropped.
        if (resultCode == ResultConstant.notify) {
            listener.onNotify(resultData.getInt("event"), resultData.getLong("timestamp"))
        }
    }

    private val remote = VRHandModule(
        TAG,
        service.asBinder(),
        { client, receiver -> service.start(client, config.toBundle(), receiver) },
        { client -> service.stop(client) },
        { client -> service.getLockFreeBuffer(client) },
        { resultCode, resultData -> onReceiveResult(resultCode, resultData) }
    )

    val closed: CompletableFuture<Unit> get() = remote.closed

    private val mRawState = RawHandGestureState()

    /**
     * Returns false when no snapshot was fetched (null buffer) or when parsing throws. It fills
     * the passed object rather than allocating a new one.
     */
    private fun getState(raw: RawHandGestureState): Boolean {
        var result = false
        // This sits outside the try, so calling it before start() throws the module's
        // IllegalStateException to the caller.
        val buffer = remote.getBuffer()
        if (buffer != null) {
            try {
                RawHandGestureState.getRootAsRawHandGestureState(buffer, raw)
                result = true
            } catch (e: Exception) {
                Logger.w("$TAG $e")
                e.printStackTrace()
            }

        }
        return result
    }

    fun getState(data: HandGestureState): Boolean {
        // The same mRawState instance is reused on every call.
        if (!getState(mRawState))
            return false

        return try {
            mRawState.convertTo(data)
            true
        } catch (e: Exception) {
            Logger.w("$TAG $e")
            e.printStackTrace()
            false
        }
    }

    fun start() = remote.start()

    fun stop() = remote.stop()

    fun getBuffer(): ByteBuffer? = remote.getBuffer()

    /**
     * The module is unlinked and its buffers are freed before the service is handed back to the
     * manager.
     */
    override fun close() {
        remote.close()
        mReleaseService()
    }
}
