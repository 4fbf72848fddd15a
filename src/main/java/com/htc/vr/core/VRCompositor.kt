package com.htc.vr.core

import android.os.Binder
import android.os.DeadObjectException
import android.util.Log
import android.view.Surface

/**
 * Forwards every call to the remote compositor binder; a dead remote is logged and swallowed, so
 * callers never see DeadObjectException.
 */
class VRCompositor(private val mBinder: IVRCompositor, val info: VRCompositorInfo) {
    /**
     * The same Binder instance is passed on register and unregister, pairing the two remote calls
     * for this client.
     */
    private val token = Binder()
    private var outputSurface: Surface? = null

    fun registerOutputSurface(surface: Surface, width: Int, height: Int) {
        // Only one output surface at a time: a second registration throws IllegalStateException
        // until the first is unregistered.
        check(outputSurface == null)
        // Set before the remote call, so the surface counts as registered even when the remote is
        // dead.
        outputSurface = surface
        try {
            mBinder.registerOutputSurface(token, surface, width, height)
        } catch (e: DeadObjectException) {
            Log.w("VRCORE", "VRCompositor.registerOutputSurface: remote is dead")
        }
    }

    fun unregisterOutputSurface(surface: Surface) {
        // Only the exact surface registered earlier may be unregistered; anything else throws
        // IllegalStateException.
        check(outputSurface == surface)
        outputSurface = null
        try {
            mBinder.unregisterOutputSurface(token)
        } catch (e: DeadObjectException) {
            Log.w("VRCORE", "VRCompositor.unregisterOutputSurface: remote is dead")
        }
    }

    fun registerLayer(layer: IVRCompositorLayer, width: Int, height: Int, order: Int = 0, config: VRCompositorLayerConfig? = null) {
        // Zero or negative sizes throw IllegalArgumentException before any remote call is made.
        require(width > 0)
        require(height > 0)
        try {
            mBinder.registerLayer(layer, width, height, order, config?.toBundle())
        } catch (e: DeadObjectException) {
            Log.w("VRCORE", "VRCompositor.registerLayer: remote is dead")
        }
    }

    fun unregisterLayer(layer: IVRCompositorLayer) {
        try {
            mBinder.unregisterLayer(layer)
        } catch (e: DeadObjectException) {
            Log.w("VRCORE", "VRCompositor.unregisterLayer: remote is dead")
        }
    }
}
