/*
 * Holds one motion sample: position, orientation, linear and angular velocity and acceleration,
 * all nullable, plus a timestamp.
 */
package com.htc.vr

data class MotionTracking(
    var position: Vector3? = null,
    var orientation: Quaternion? = null,
    var linearVelocity: Vector3? = null,
    var angularVelocity: Vector3? = null,
    var linearAcceleration: Vector3? = null,
    var angularAcceleration: Vector3? = null,
    var timestamp: Long = 0
)
