/*
 * Manages one client session with a remote hand service. The caller supplies functions for start,
 * stop, fetching the buffer bundle and handling results. A private Binder token identifies this
 * client on each call, and a death link watches the service binder. start() maps the returned
 * lock-free buffer and a snapshot; getBuffer() fetches from it; stop(), close() and service death
 * release it. The public methods and binderDied are synchronized, so buffer teardown never
 * interleaves with a read.
 */
package com.htc.vr.client

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.os.RemoteException
import android.os.ResultReceiver
import com.htc.vr.core.Logger
import com.htc.vr.core.jni.LockFreeBuffer
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture

class VRHandModule(
    private val TAG: String,
    private val binder: IBinder,
    private val fnStart: (Binder, ResultReceiver) -> Boolean,
    private val fnStop: (Binder) -> Unit,
    private val fnGetLockFreeBuffer: (Binder) -> Bundle,
    private val fnReceive: (Int, Bundle) -> Unit
) : AutoCloseable, IBinder.DeathRecipient {

    private val client = Binder()

    /**
     * With no Handler, results are handled directly on the thread that delivers them, not posted
     * to a looper.
     */
    private val mReceiver = object : ResultReceiver(null) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            fnReceive(resultCode, resultData)
        }
    }

    /**
     * closed is completed first, so a later close() skips unlinking. mStarted stays true, so after
     * death getBuffer() still passes its check but returns null.
     */
    @Synchronized
    override fun binderDied() {
        Logger.i("detect death of service: $TAG $binder")
        closed.complete(Unit)

        cleanup()

        binder.unlinkToDeath(this, 0)
    }

    private var mFd: ParcelFileDescriptor? = null

    private var mLockFreeBuffer: LockFreeBuffer? = null

    private var mSnapshot: LockFreeBuffer.Snapshot? = null

    private var mStarted = false

    /**
     * Completes only on service death; close() never completes it.
     */
    internal val closed = CompletableFuture<Unit>()

    init {
        binder.linkToDeath(this, 0)
    }

    @Synchronized
    fun start(): Boolean {
        Logger.d("$TAG start()")
        // Calling start twice without stop throws IllegalStateException.
        check(!mStarted)

        return try {
            val result = fnStart(client, mReceiver)
            // If the service refuses, nothing is mapped and false is returned with mStarted still
            // false.
            if (result) {
                val bundle = fnGetLockFreeBuffer(client)
                // Only RemoteException is caught, so a missing or wrongly typed fd entry throws
                // out of start().
                mFd = bundle.getParcelable<Parcelable>("fd") as ParcelFileDescriptor

                mLockFreeBuffer = LockFreeBuffer.from(bundle)
                mSnapshot = mLockFreeBuffer?.createSnapshot()

                mStarted = true
            }
            mStarted
        } catch (e: RemoteException) {
            Logger.e("$TAG $e")
            e.printStackTrace()
            cleanup()
            Logger.w("$TAG start fail.")
            false
        }
    }

    @Synchronized
    fun stop() {
        Logger.d("$TAG stop()")
        check(mStarted)

        // Any exception from the remote stop is logged, and local cleanup and the reset of
        // mStarted still run.
        try {
            fnStop(client)
        } catch (e: RemoteException) {
            Logger.e("$TAG $e")
            e.printStackTrace()
        } catch (e: Exception) {
            Logger.e("$TAG $e")
            e.printStackTrace()
        }
        cleanup()
        mStarted = false
    }

    @Synchronized
    fun getBuffer(): ByteBuffer? {
        check(mStarted)

        // Returns null when there is no snapshot (never mapped, or cleared after death) or when
        // fetch() returns false.
        mSnapshot?.let { snapshot ->
            return if (snapshot.fetch()) {
                snapshot.byteBuffer
            } else null
        }
        return null
    }

    /**
     * Not synchronized itself; it is called only from synchronized methods. The snapshot is
     * dropped before its buffer is closed, then the fd.
     */
    private fun cleanup() {
        mSnapshot = null

        mLockFreeBuffer?.close()
        mLockFreeBuffer = null

        mFd?.close()
        mFd = null
    }

    @Synchronized
    override fun close() {
        cleanup()
        // Unlinks only while still linked, because binderDied already unlinked. This does not call
        // the remote stop or reset mStarted.
        if (!closed.isDone) binder.unlinkToDeath(this, 0)
    }
}
