/*
 * Writes the vector, quaternion and motion-tracking types into a FlatBuffers builder and returns
 * each result's offset. Vectors and quaternions become raw records. MotionTracking becomes a table
 * holding whichever of its six optional parts are set, plus a timestamp.
 */
package com.htc.vr

import com.google.flatbuffers.FlatBufferBuilder
import com.htc.vr.fbs.RawMotionTracking
import com.htc.vr.fbs.RawQuaternion
import com.htc.vr.fbs.RawVector3

fun Quaternion.writeRaw(builder: FlatBufferBuilder): Int {
    return RawQuaternion.createRawQuaternion(builder, x, y, z, w)
}

fun Vector3.writeRaw(builder: FlatBufferBuilder): Int {
    return RawVector3.createRawVector3(builder, x, y, z)
}

fun MotionTracking.writeRaw(b: FlatBufferBuilder): Int {
    RawMotionTracking.startRawMotionTracking(b)

    // A null field is skipped, so the finished table has no entry for it. A set field is written
    // into the builder just before its add call.
    position?.let { position ->
        RawMotionTracking.addPosition(b, position.writeRaw(b))
    }

    orientation?.let { orientation ->
        RawMotionTracking.addOrientation(b, orientation.writeRaw(b))
    }

    linearVelocity?.let { linearVelocity ->
        RawMotionTracking.addLinearVelocity(b, linearVelocity.writeRaw(b))
    }

    angularVelocity?.let { angularVelocity ->
        RawMotionTracking.addAngularVelocity(b, angularVelocity.writeRaw(b))
    }

    linearAcceleration?.let { linearAcceleration ->
        RawMotionTracking.addLinearAcceleration(b, linearAcceleration.writeRaw(b))
    }

    angularAcceleration?.let { angularAcceleration ->
        RawMotionTracking.addAngularAcceleration(b, angularAcceleration.writeRaw(b))
    }

    // The timestamp is always added. The returned offset is valid only within this same builder.
    RawMotionTracking.addTimestamp(b, timestamp)
    return RawMotionTracking.endRawMotionTracking(b)
}
