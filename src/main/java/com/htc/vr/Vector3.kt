package com.htc.vr

/**
 * Every component defaults to zero, so Vector3() equals Vector3.identity.
 */
data class Vector3(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f) {
    companion object {
        /**
         * A new zero vector on every read: callers write into what they get.
         */
        val identity: Vector3
            get() = Vector3()
    }
}
