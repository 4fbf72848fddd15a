/*
 * Carries an optional service manager binder to and from a Bundle through BundleHelper; a null
 * bundle gives an instance whose binder is null.
 */
package com.htc.vr.core

import android.os.Bundle
import android.os.IBinder

data class VRComponentConfiguration(var serviceManager: IBinder? = null) {
    fun toBundle() = BundleHelper.toBundle(this)

    companion object {
        fun from(bundle: Bundle?): VRComponentConfiguration {
            if (bundle == null) return VRComponentConfiguration()
            return BundleHelper.from(bundle)
        }
    }
}
