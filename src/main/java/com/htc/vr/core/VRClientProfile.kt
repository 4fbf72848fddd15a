/*
 * Carries a client's version code and name, converted to and from a Bundle through BundleHelper.
 */
package com.htc.vr.core

import android.os.Bundle

data class VRClientProfile(
        val versionCode: Int = 0,
        val versionName: String = ""
) {
    fun toBundle() = BundleHelper.toBundle(this)

    companion object {
        fun from(bundle: Bundle) = BundleHelper.from<VRClientProfile>(bundle)
    }
}
