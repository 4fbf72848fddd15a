/*
 * Holds three joint positions and the tip position of one finger.
 */
package com.htc.vr

data class Finger(
    var joint1: Vector3 = Vector3.identity,
    var joint2: Vector3 = Vector3.identity,
    var joint3: Vector3 = Vector3.identity,
    var tip: Vector3 = Vector3.identity
)
