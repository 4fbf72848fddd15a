/*
 * Data holder of five Int fields that converts to and from a Bundle through BundleHelper.
 */
package com.htc.vr.core

import android.os.Bundle

data class DeprecatedCameraInfo(
    val imgType: Int = 0,
    val imgFormat: Int = 0,
    val imgWidth: Int = 0,
    val imgHeight: Int = 0,
    val imgSize: Int = 0
) {
    companion object {
        /**
         * A null bundle yields all zeros. Because every parameter has a default, Kotlin generates
         * the no-argument constructor that fromBundle relies on.
         */
        fun from(bundle: Bundle?) =
            if (bundle == null) DeprecatedCameraInfo()
            else BundleHelper.fromBundle<DeprecatedCameraInfo>(bundle)
    }

    fun toBundle(): Bundle = BundleHelper.toBundle(this)
}
