/*
 * Sends compositor registration and listener subscription calls to a remote manager over binder,
 * and turns the manager's callbacks into main-thread events. Each call catches only
 * DeadObjectException, which it logs and drops, so other exceptions reach the caller. Listener
 * keeps at most one current compositor, and only the main thread reads or writes it. An available
 * event is posted without waiting. An unavailable event blocks the binder thread until the main
 * thread has handled it, and the two events must alternate.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask

class VRCompositorManager(
        private val mBinder: IVRCompositorManager
) {

    /**
     * The info is sent as a Bundle; Listener rebuilds it on the other side with
     * VRCompositorInfo.from.
     */
    fun registerCompositor(compositor: IVRCompositor, info: VRCompositorInfo) {
        try {
            mBinder.registerCompositor(compositor, info.toBundle())
        } catch (e: DeadObjectException) {
            Log.e("VRCORE", "VRCompositorManager: remote is dead", e)
        }
    }

    fun unregisterCompositor(compositor: IVRCompositor) {
        try {
            mBinder.unregisterCompositor(compositor)
        } catch (e: DeadObjectException) {
            Log.e("VRCORE", "VRCompositorManager: remote is dead", e)
        }
    }

    /**
     * Sends the listener's binder stub, so unsubscribing needs the same Listener instance to send
     * the same binder.
     */
    fun subscribeListener(listener: Listener) {
        try {
            mBinder.subscribeListener(listener.binder)
        } catch (e: DeadObjectException) {
            Log.e("VRCORE", "VRCompositorManager: remote is dead", e)
        }
    }

    fun unsubscribeListener(listener: Listener) {
        try {
            mBinder.unsubscribeListener(listener.binder)
        } catch (e: DeadObjectException) {
            Log.e("VRCORE", "VRCompositorManager: remote is dead", e)
        }
    }

    abstract class Listener {
        private var mCompositor: VRCompositor? = null
        private val mHandler: Handler = Handler(Looper.getMainLooper())

        internal val binder = object: IVRCompositorListener.Stub() {
            override fun compositorAvailable(binder: IVRCompositor, info: Bundle?) {
                Log.d("VRCORE", "compositorAvaileable: binder=${binder}, info=${info}")
                // The VRCompositor is built on the binder thread, before the post, and may come
                // from a null info Bundle.
                var compositor =  VRCompositor(binder, VRCompositorInfo.from(info))
                mHandler.post {
                    // Throws on the main thread if a second compositor arrives before the first
                    // was reported unavailable.
                    check(mCompositor == null)
                    mCompositor = compositor
                    onCompositorAvailable(compositor)
                }
            }

            override fun compositorUnavailable(binder: IVRCompositor) {
                Log.d("VRCORE", "compositorUnavailable: binder=${binder}")
                // Running the callback as a FutureTask and calling get() holds the binder thread
                // until the main thread has handled the event; a failed check comes back from
                // get() wrapped in an ExecutionException.
                FutureTask(Callable {
                    check(mCompositor != null)
                    onCompositorUnavailable(mCompositor!!)
                    // allow a later compositor to become available again
                    mCompositor = null
                }).also {
                    mHandler.post(it)
                    it.get()
                }
            }
        }

        abstract fun onCompositorAvailable(compositor: VRCompositor)
        abstract fun onCompositorUnavailable(compositor: VRCompositor)
    }
}
