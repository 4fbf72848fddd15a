package com.htc.vr

/**
 * Defaults are the identity rotation, so Quaternion() equals Quaternion.identity.
 */
data class Quaternion(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f, var w: Float = 1f) {
    companion object {
        /**
         * A new identity rotation on every read: callers write into what they get.
         */
        val identity: Quaternion
            get() = Quaternion()
    }
}
