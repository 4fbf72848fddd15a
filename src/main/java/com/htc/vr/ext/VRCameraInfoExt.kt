/*
 * Converts VRCameraInfo to and from a Bundle through BundleHelper, passing converters that handle
 * nested fields by name. On the way out, the lensInfo list becomes a list of Bundles, and each
 * lens's intrinsic becomes a nested Bundle. The reverse path rebuilds each level from those
 * Bundles, so both directions must agree on the field names "lensInfo" and "intrinsic".
 */
package com.htc.vr.ext

import android.os.Bundle
import com.htc.vr.VRCameraInfo
import com.htc.vr.core.BundleHelper

fun VRCameraInfo.toBundle(): Bundle {
    return BundleHelper.toBundle(this) { name, value ->
        if (name == "lensInfo")
            convertFromLensInfoList(lensInfo)
        else value
    }
}

private fun convertFromLensInfoList(list: List<VRCameraInfo.LensInfo>): List<Bundle> {
    return list.map {
        convertFromLensInfo(it)
    }
}

private fun convertFromLensInfo(lensInfo: VRCameraInfo.LensInfo): Bundle {
    return BundleHelper.toBundle(lensInfo) { name, value ->
        if (name == "intrinsic")
            // A null intrinsic stays null instead of becoming an empty Bundle.
            lensInfo.intrinsic?.let { BundleHelper.toBundle(it) }
        else value
    }
}

fun VRCameraInfo.Companion.fromBundle(bundle: Bundle?): VRCameraInfo {
    // A missing bundle yields a default VRCameraInfo rather than an error.
    if (bundle == null) return VRCameraInfo()
    return BundleHelper.fromBundle(VRCameraInfo::class.java, bundle) { name, value ->
        if (name == "lensInfo")
            convertToLensInfoList(value)
        else value
    }
}

private fun convertToLensInfoList(bundles: Any?): List<VRCameraInfo.LensInfo> {
    // The incoming value may be a List or an Array, so both are accepted; anything else, including
    // null, throws.
    return when (bundles) {
        is List<*> -> bundles.map {
            // Each element must be a Bundle, otherwise the cast throws ClassCastException.
            convertToLensInfo(it as Bundle)
        }
        is Array<*> -> bundles.map {
            convertToLensInfo(it as Bundle)
        }
        else -> throw java.lang.RuntimeException("unsupported type: $bundles")
    }
}

private fun convertToLensInfo(bundle: Bundle): VRCameraInfo.LensInfo {
    return BundleHelper.fromBundle(VRCameraInfo.LensInfo::class.java, bundle) { name, value ->
        if (name == "intrinsic")
            // The value is cast straight to Bundle, so a null intrinsic value fails the cast here.
            BundleHelper.fromBundle(VRCameraInfo.CameraIntrinsic::class.java, value as Bundle)
        else value
    }
}
