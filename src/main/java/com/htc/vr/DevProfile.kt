/*
 * Flags which passthrough and hand features a device supports; all are off by default.
 */
package com.htc.vr

data class DevProfile(
    var hasPassthroughImage: Boolean = false,
    var hasPassthroughOverlay: Boolean = false,
    var hasHandTracking: Boolean = false,
    var hasHandGesture: Boolean = false
)
