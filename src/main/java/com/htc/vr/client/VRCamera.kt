/*
 * Wraps a remote IVRCamera binder for client use. Each instance creates its own Binder token and
 * passes it with every call, so attaching and detaching a surface use the same identity.
 * RemoteExceptions are logged and swallowed rather than rethrown.
 */
package com.htc.vr.client

import android.os.Binder
import android.os.Bundle
import android.os.RemoteException
import android.view.Surface
import com.htc.vr.VRCameraInfo
import com.htc.vr.core.IVRCamera
import com.htc.vr.core.Logger
import com.htc.vr.ext.fromBundle
import java.util.concurrent.CompletableFuture
import kotlin.Unit

/**
 * ex. camera info, image
 */
class VRCamera internal constructor(
        internal val binder: IVRCamera, val futureClosed: CompletableFuture<Unit>) {

    private val mVRCamera: IVRCamera
    /**
     * Created once per instance and never replaced.
     */
    private val mToken: Binder

    init {
        mVRCamera = binder
        mToken = Binder()
    } // constructor

    /**
     * Gives null both when the service returns no bundle and when the remote call fails.
     */
    val vRCameraInfo: VRCameraInfo?
        get() {
            Logger.i("[VRCamera] ==== getVRCameraInfo2 $mToken")
            var ret: VRCameraInfo? = null
            try {
                val vInfo = mVRCamera.getVRCameraInfo2(mToken)
                if (vInfo != null) {
                    ret = VRCameraInfo.fromBundle(vInfo)
                }
            } catch (e: RemoteException) {
                Logger.w("[VRCamera] $e")
                e.printStackTrace()
                return null
            } // catch

            return ret
        } // getVRCameraInfo

    fun attachSurface(surface: Surface) {
        Logger.i("[VRCamera] attachSurface")
        try {
            // Image updates are sent to this surface under mToken until detachSurface unregisters
            // that token.
            mVRCamera.registerImageUpdateSurface(mToken, surface)
        } catch (e: RemoteException) {
            Logger.w("[VRCamera] $e")
            e.printStackTrace()
        } // catch
    } // attachSurface

    fun detachSurface() {
        Logger.i("[VRCamera] detachSurface")
        try {
            // Only the token is sent, so whichever surface this instance last registered is the
            // one removed.
            mVRCamera.unregisterImageUpdateSurface(mToken)
        } catch (e: RemoteException) {
            Logger.w("[VRCamera] $e")
            e.printStackTrace()
        } // catch
    } // detachSurface

    /**
     * Builds a VRCameraInfo by reflection: each bundle key names a declared field, which is set to
     * the bundle value, and keys without such a field are skipped. A null bundle gives a default
     * instance.
     */
    private fun from(bundle: Bundle?): VRCameraInfo {
        if (bundle == null) return VRCameraInfo()

        // Requires VRCameraInfo to have a no-argument constructor.
        return VRCameraInfo::class.java.newInstance().apply {
            bundle.keySet().forEach { key ->
                var value = bundle.get(key)
                try {
                    val field = VRCameraInfo::class.java.getDeclaredField(key)
                    field.isAccessible = true

                    // from the server side, lensInfo might be delivered as an Array or a
                    // List of Bundles; it is converted to a List of LensInfo
                    if (key == "lensInfo") {
                        // Any other type throws a RuntimeException, which the NoSuchFieldException
                        // handler does not catch, so it leaves the method.
                        val items: Iterable<*> = when (value) {
                            is List<*> -> value
                            is Array<*> -> value.asList()
                            else -> throw RuntimeException("unsupported type: $value")
                        }
                        // Every item must be a Bundle or the cast throws. For example, an array of
                        // two lens bundles becomes a List of two LensInfo objects.
                        value = items.map { item ->
                            val lensBundle = item as Bundle
                            VRCameraInfo.LensInfo::class.java.newInstance().apply {
                                lensBundle.keySet().forEach { lensKey ->
                                    val lensValue = lensBundle.get(lensKey)
                                    try {
                                        val lensField = VRCameraInfo.LensInfo::class.java.getDeclaredField(lensKey)
                                        lensField.isAccessible = true
                                        lensField.set(this, lensValue)
                                    } catch (e: NoSuchFieldException) {
                                        // unknown keys are skipped
                                    } // catch
                                }
                            }
                        }
                    }

                    // The value must fit the field's type, or set throws.
                    field.set(this, value)
                } catch (e: NoSuchFieldException) {
                    // unknown keys are skipped
                } // catch
            }
        }
    } // from

} // VRCamera
