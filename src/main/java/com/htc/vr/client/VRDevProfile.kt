/*
 * Loads a device profile bundle from a remote service and copies it into a DevProfile. A null
 * bundle or any exception produces a default DevProfile instead. close runs the release callback
 * supplied by whoever created this wrapper.
 */
package com.htc.vr.client

import android.os.Bundle
import com.htc.vr.DevProfile
import com.htc.vr.component.IVRDevProfile
import com.htc.vr.core.BundleHelper
import com.htc.vr.core.Logger

class VRDevProfile(private val mService : IVRDevProfile, private val mReleaseService: () -> Unit) : AutoCloseable {
    fun load() : DevProfile {
        return try {
            mService.load().let { from(it) }
        } catch ( e : Exception) {
            Logger.w("[VRProfile] $e")
            e.printStackTrace()
            DevProfile()
        }
    }
    // Copies each bundle entry into the DevProfile field of the same name
    private fun from(bundle: Bundle?): DevProfile {
        if (bundle == null) {
            return DevProfile()
        } else return with(BundleHelper) { bundle.toObject<DevProfile>() }
    }
    override fun close() = mReleaseService.invoke()
}
