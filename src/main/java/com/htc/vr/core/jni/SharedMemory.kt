/*
 * Holds a native shared-memory region by handle, either created fresh or adopted from a Bundle
 * carrying its size and file descriptor. toBundle packs the same two keys, "size" and "fd", that
 * from reads back, so the region can be sent to another process and rebuilt there. Mapping is done
 * once and cached, and close releases the native handle once.
 */
package com.htc.vr.core.jni

import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import java.nio.ByteBuffer

@Suppress("unused")
class SharedMemory private constructor(
        private val mHandle: Long
) : AutoCloseable {

    /**
     * Read once at construction, so this needs the native library that the companion initializer
     * loads.
     */
    val size: Int = nGetSize(mHandle)

    companion object {

        init {
            // Runs when the class is first initialized, before any external call such as nGetSize
            // in the constructor.
            System.loadLibrary("vrcore_component")
        }

        // implemented in JNI
        @JvmStatic private external fun nAdopt(fd: Int, size: Int): Long
        @JvmStatic private external fun nCreate(size: Int, name: String?): Long

        @JvmStatic private external fun nGetFd(handle: Long): Int
        @JvmStatic private external fun nGetSize(handle: Long): Int
        @JvmStatic private external fun nMap(handle: Long, readOnly: Boolean): ByteBuffer
        @JvmStatic private external fun nDestroy(handle: Long)

        fun create(size: Int, name: String? = null): SharedMemory {
            val handle = nCreate(size, name)
            if (handle == 0L) throw RuntimeException("failed to create shared memory")
            return SharedMemory(handle)
        }

        fun from(bundle: Bundle): SharedMemory {
            val size = bundle.getInt("size")
            val fd = bundle.getParcelable<Parcelable>("fd") as ParcelFileDescriptor
            // detachFd hands ownership of the descriptor to native code, so the
            // ParcelFileDescriptor no longer closes it.
            val handle = nAdopt(fd.detachFd(), size)
            if (handle == 0L) throw RuntimeException("failed to create shared memory")
            return SharedMemory(handle)
        }
    }

    private var mClosed = false

    private var mMapped = false
    private lateinit var mByteBuffer: ByteBuffer

    fun mapReadWrite(): ByteBuffer {
        // The first map call fixes the mode: after mapReadOnly, a later mapReadWrite returns the
        // same read-only buffer.
        if (!mMapped) {
            mMapped = true
            mByteBuffer = nMap(mHandle, false)
        }
        return mByteBuffer
    }

    fun mapReadOnly(): ByteBuffer {
        // Shares the cached buffer with mapReadWrite, so a read-write mapping made first is
        // returned here too.
        if (!mMapped) {
            mMapped = true
            mByteBuffer = nMap(mHandle, true)
        }
        return mByteBuffer
    }

    override fun close() {
        if (mClosed) return
        mClosed = true
        nDestroy(mHandle)
    }

    fun toBundle(): Bundle {
        return Bundle().also { bundle ->
            bundle.putInt("size", nGetSize(mHandle))
            // fromFd duplicates the native descriptor, so the bundle owns its own copy independent
            // of this object's handle.
            bundle.putParcelable("fd", ParcelFileDescriptor.fromFd(nGetFd(mHandle)))
        }
    }
}
