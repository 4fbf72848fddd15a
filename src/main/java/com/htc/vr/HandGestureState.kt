/*
 * Pairs each hand's current gesture with a timestamp; both hands start INVALID.
 */
package com.htc.vr

data class HandGestureState(
    var right: GestureType = GestureType.INVALID,
    var left: GestureType = GestureType.INVALID,
    var timestamp: Long = 0L
)
