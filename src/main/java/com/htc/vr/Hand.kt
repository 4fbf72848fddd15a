/*
 * Holds one tracked hand's required position and orientation and its optional velocities. The five
 * Finger values each hold four points; null velocities mean none were supplied.
 */
package com.htc.vr

data class Hand(
    var position: Vector3 = Vector3.identity,
    var orientation: Quaternion = Quaternion.identity,
    var linearVelocity: Vector3? = null,
    var angularVelocity: Vector3? = null,
    var thumb: Finger = Finger(),
    var index: Finger = Finger(),
    var middle: Finger = Finger(),
    var ring: Finger = Finger(),
    var pinky: Finger = Finger()
)
