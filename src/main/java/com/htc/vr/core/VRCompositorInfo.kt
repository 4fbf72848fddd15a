package com.htc.vr.core

import android.os.Bundle

/**
 * Every field defaults to zero, so a value built without data reads as an empty display.
 */
data class VRCompositorInfo(
        val displayWidth: Int = 0,
        val displayHeight: Int = 0,
        val displayRefreshRate: Float = 0.0f,
        val eyeWidth: Int = 0,
        val eyeHeight: Int = 0
) {

    companion object {
        // A missing bundle yields all-default values; otherwise fields are filled from matching keys.
        fun from(bundle: Bundle?): VRCompositorInfo {
            // Null gives the all-zero defaults rather than failing.
            if (bundle == null) return VRCompositorInfo()
            return BundleHelper.from(bundle)
        }
    }

    fun toBundle() = BundleHelper.toBundle(this)
}
