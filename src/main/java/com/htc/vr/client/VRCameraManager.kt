/*
 * Tracks the single active camera announced through a listener, exposing it as futures. When a
 * camera becomes unavailable, its closed future completes and both futures are replaced, so later
 * acquireFirst calls wait for the next camera.
 */
package com.htc.vr.client

import com.htc.vr.core.IVRCamera
import com.htc.vr.core.IVRCameraListener
import com.htc.vr.core.IVRCameraManager
import com.htc.vr.core.Logger
import java.util.concurrent.CompletableFuture
import kotlin.Unit

class VRCameraManager(val mBinder : IVRCameraManager) : AutoCloseable {

    private var mActiveCamera = CompletableFuture<IVRCamera>()
    private var mActiveCameraClosed = CompletableFuture<Unit>()

    private val mCameraListener = object : IVRCameraListener.Stub() {
        override fun onCameraAvailable(binder: IVRCamera) = synchronized(this@VRCameraManager) {
            Logger.i("[VRCameraManager] onCameraAvailable")
            // complete has no effect on an already completed future, so a repeated announcement
            // keeps the first binder.
            mActiveCamera.complete(binder)
            Unit
        }

        override fun onCameraUnavailable(binder: IVRCamera) = synchronized(this@VRCameraManager) {
            Logger.i("[VRCameraManager] onCameraUnavailable")
            mActiveCameraClosed.complete(Unit)
            mActiveCameraClosed = CompletableFuture()
            mActiveCamera = CompletableFuture()
        }
    }

    init {
        mBinder.registerCameraListener(mCameraListener)
    } // constructor

    /**
     * Shares the manager lock with the listener callbacks, so the camera future and its closed
     * future are read as a matching pair.
     */
    @Synchronized
    fun acquireFirst(): CompletableFuture<VRCamera> {
        Logger.i("[VRCameraManager] acquireFirst")
        // The closed future is taken with the camera future it belongs to, before a reset can
        // replace both.
        val closed = mActiveCameraClosed
        return mActiveCamera.thenApply({ binder -> VRCamera(binder, closed) })
    }

    override fun close() {
        mBinder.unregisterCameraListener(mCameraListener)
    }

}
