/*
 * Holds right and left Hand data, each a new Hand by default, plus a timestamp.
 */
package com.htc.vr

data class HandTracking(
    var right: Hand? = Hand(),
    var left: Hand? = Hand(),
    var timestamp: Long = 0
)
