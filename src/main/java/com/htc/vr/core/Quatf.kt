/*
 * Immutable quaternion with w first; the defaults are all zero, not the identity rotation.
 */
package com.htc.vr.core

data class Quatf constructor(val w: Float = 0f,
                             val x: Float = 0f,
                             val y: Float = 0f,
                             val z: Float = 0f) {
}
