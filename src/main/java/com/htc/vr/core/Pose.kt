/*
 * Pairs an optional position and rotation; either one may be null until set.
 */
package com.htc.vr.core

data class Pose
constructor(var position: Vec3f? = null,
            var quaternion: Quatf? = null)
