/*
 * Wraps a native buffer reached only through the handle that nCreate returns, so every property
 * and operation is a JNI call on that native object. Construction fails fast when no handle comes
 * back, and close hands the handle to nDestroy at most once.
 */
package com.htc.vr.core.jni

import java.nio.ByteBuffer

private const val TAG = "[LockFreeBuffer]"

class LockFreeBuffer(capacity: Int, elementSize: Int) : AutoCloseable {

    internal var mHandle: Long = 0
    private var mClosed: Boolean = false

    val size: Int
        external get

    val capacity: Int
        external get

    val elementSize: Int
        external get

    val head: ByteBuffer
        external get

    val tail: ByteBuffer
        external get

    init {
        @Suppress("LeakingThis")
        mHandle = nCreate(capacity, elementSize)
        // A zero handle means native creation failed; throwing here means no object exists, so
        // close can never pass a zero handle to nDestroy.
        if (mHandle == 0L)
            throw RuntimeException("failed to create LockFreeBuffer")
    }

    // implemented in JNI
    private external fun nCreate(capacity: Int, elementSize: Int): Long

    private external fun nDestroy(handle: Long)
    private external fun nInit(handle: Long): Boolean
    private external fun nTerm(handle: Long)
    external fun reset()
    external fun get(dst: ByteBuffer, dstIndex: Int): Boolean
    external fun put(src: ByteBuffer, srcIndex: Int): Boolean
    external fun resize(capacity: Int): Boolean

    external fun lockHead(): Boolean
    external fun unlockHead()

    external fun lockTail(): Boolean
    external fun unlockTail()

    override fun close() {
        // Repeated close calls return here, which keeps nDestroy from freeing the same native
        // handle twice.
        if (mClosed) return
        mClosed = true
        nDestroy(mHandle)
    }
}
