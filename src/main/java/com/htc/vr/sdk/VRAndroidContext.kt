/*
 * Wraps a native object that is created with each instance and referred to by a handle. Renderer
 * changes, make-current requests and close are forwarded to that object. The service manager comes
 * from the optional client, and the other managers are plain properties that callers assign.
 */
package com.htc.vr.sdk

import com.htc.vr.client.VRClient
import com.htc.vr.client.VRServiceManager
import com.htc.vr.core.IVRCameraManager
import com.htc.vr.core.VRAssetManager
import com.htc.vr.core.VRClientConfiguration
import com.htc.vr.core.VRCompositor
import com.htc.vr.core.VRCompositorManager

class VRAndroidContext
    internal constructor(val clientConfiguration: VRClientConfiguration,
                         vrClient: VRClient?) : AutoCloseable {
    // Created during construction, and passed to every native method of this class.
    private val mNativeHandle: Long = nativeCreate()

    // This is null when no client is given.
    val serviceManager: VRServiceManager? = vrClient?.serviceManager

    var compositor: VRCompositor? = null
    var assetManager: VRAssetManager? = null
    var compositorManager: VRCompositorManager? = null
    var cameraManager: IVRCameraManager? = null
    var dexManager: DexManager? = null

    var doubleWideRenderer: DoubleWideRenderer? = null
        set(value) {
            // The backing field is stored first, then every assignment, including null, is passed
            // on so the native side tracks the same renderer.
            field = value
            nativeSetRenderer(mNativeHandle, value)
        }

    fun makeCurrent() {
        nativeMakeCurrent(mNativeHandle)
    }

    override fun close() {
        // This frees only the native object; the Kotlin properties keep their values.
        nativeDestroy(mNativeHandle)
    }

    private external fun nativeCreate(): Long
    private external fun nativeDestroy(nativeHandle: Long)
    private external fun nativeMakeCurrent(nativeHandle: Long)
    private external fun nativeSetRenderer(nativeHandle: Long, renderer: DoubleWideRenderer?)
}
