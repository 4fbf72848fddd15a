package com.htc.vr.core

import java.nio.ByteBuffer

/**
 * A runtime component as native code drives it: native starts and stops it and reads its latest
 * frame buffer.
 */
interface IComponentClient {
    fun start(): Boolean
    fun stop()
    /**
     * The result may be null, and callers must handle that case.
     */
    fun getBuffer(): ByteBuffer?
}
