/*
 * Holds the client's flags (remote compositor off and remote camera on by default) and converts
 * them to and from a Bundle through BundleHelper; a null bundle gives the defaults.
 */
package com.htc.vr.core

import android.os.Bundle

data class VRClientConfiguration(
        var useRemoteCompositor: Boolean = false,
        var useRemoteCamera: Boolean = true
) {
    fun toBundle() = BundleHelper.toBundle(this)

    companion object {
        fun from(bundle: Bundle?): VRClientConfiguration {
            if (bundle == null) return VRClientConfiguration()
            return BundleHelper.from(bundle)
        }
    }
}
