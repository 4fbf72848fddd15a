/*
 * Converts raw tracking records into the VR model objects, filling a caller-supplied target in
 * place or allocating one when it is null. Larger converters call the smaller ones and pass along
 * the target's existing sub-objects, so nested values are overwritten rather than replaced. Within
 * one call, a single raw holder is reused for several accessor reads, so each value is copied out
 * before the next read refills that holder.
 */
package com.htc.vr.fbs

import com.htc.vr.GestureType
import com.htc.vr.Hand
import com.htc.vr.HandGestureState
import com.htc.vr.HandTracking
import com.htc.vr.MotionTracking
import com.htc.vr.Quaternion
import com.htc.vr.Vector3

/**
 * Writes the four components into q in place and returns it; with null q the target is
 * a fresh Quaternion.identity value, which is filled and returned.
 */
fun RawQuaternion.convertTo(q: Quaternion?): Quaternion {
    val r = q ?: Quaternion.identity
    r.x = x()
    r.y = y()
    r.z = z()
    r.w = w()
    return r
}

/**
 * Same in-place rule as the quaternion form: a null v means a fresh Vector3.identity value is
 * filled and returned.
 */
fun RawVector3.convertTo(v: Vector3?): Vector3 {
    val r = v ?: Vector3.identity
    r.x = x()
    r.y = y()
    r.z = z()
    return r
}

fun RawMotionTracking.convertTo(m: MotionTracking?): MotionTracking {
    val r = m ?: MotionTracking()
    val quaternion = RawQuaternion()
    val vector = RawVector3()
    // If an accessor returns null, the field becomes null and any earlier value in the reused
    // target is dropped; the same applies to the other nullable fields below.
    r.position = position(vector)?.convertTo(r.position)
    r.orientation = orientation(quaternion)?.convertTo(r.orientation)
    r.linearVelocity = linearVelocity(vector)?.convertTo(r.linearVelocity)
    r.angularVelocity = angularVelocity(vector)?.convertTo(r.angularVelocity)
    r.linearAcceleration = linearAcceleration(vector)?.convertTo(r.linearAcceleration)
    r.angularAcceleration = angularAcceleration(vector)?.convertTo(r.angularAcceleration)
    r.timestamp = timestamp()
    return r
}

fun RawHandTracking.convertTo(data: HandTracking?): HandTracking {
    val r = data ?: HandTracking()
    val rawHand = RawHand()
    // The one RawHand holder serves both sides, which works because the right hand is fully copied
    // out before left() refills it.
    r.right = right(rawHand)?.convertTo(r.right)
    r.left = left(rawHand)?.convertTo(r.left)
    r.timestamp = timestamp()
    return r
}

fun RawHand.convertTo(hand: Hand?): Hand {
    val r = hand ?: Hand()
    val quaternion = RawQuaternion()
    val vector = RawVector3()
    // Position is bone 0, the same point written to thumb.joint1 below, and unlike the velocities
    // it is not null-checked.
    r.position = bones(vector, 0).convertTo(r.position)
    r.orientation = orientation(quaternion).convertTo(r.orientation)
    r.linearVelocity = linearVel(vector)?.convertTo(r.linearVelocity)
    r.angularVelocity = angularVel(vector)?.convertTo(r.angularVelocity)
    // The results are discarded because each call writes into the existing joint object. Bones
    // come four per finger in the order joint1, joint2, joint3, tip, from thumb through pinky, so
    // the ring tip is 3*4+3 = 15.
    bones(vector, 0).convertTo(r.thumb.joint1)
    bones(vector, 1).convertTo(r.thumb.joint2)
    bones(vector, 2).convertTo(r.thumb.joint3)
    bones(vector, 3).convertTo(r.thumb.tip)
    bones(vector, 4).convertTo(r.index.joint1)
    bones(vector, 5).convertTo(r.index.joint2)
    bones(vector, 6).convertTo(r.index.joint3)
    bones(vector, 7).convertTo(r.index.tip)
    bones(vector, 8).convertTo(r.middle.joint1)
    bones(vector, 9).convertTo(r.middle.joint2)
    bones(vector, 10).convertTo(r.middle.joint3)
    bones(vector, 11).convertTo(r.middle.tip)
    bones(vector, 12).convertTo(r.ring.joint1)
    bones(vector, 13).convertTo(r.ring.joint2)
    bones(vector, 14).convertTo(r.ring.joint3)
    bones(vector, 15).convertTo(r.ring.tip)
    bones(vector, 16).convertTo(r.pinky.joint1)
    bones(vector, 17).convertTo(r.pinky.joint2)
    bones(vector, 18).convertTo(r.pinky.joint3)
    bones(vector, 19).convertTo(r.pinky.tip)
    return r
}

fun RawHandGestureState.convertTo(data: HandGestureState?): HandGestureState {
    val r = data ?: HandGestureState()
    // The raw number is used as an index into the declared order of GestureType, so 0 selects the
    // first constant and an out-of-range value throws ArrayIndexOutOfBoundsException.
    r.right = GestureType.values()[right()]
    r.left = GestureType.values()[left()]
    r.timestamp = timestamp()
    return r
}
