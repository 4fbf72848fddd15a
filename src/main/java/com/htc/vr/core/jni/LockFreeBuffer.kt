/*
 * Lays out a ByteBuffer, either plain or mapped from SharedMemory, as numbered sections behind a
 * native handle. Readers check each read against a per-reader State and retry it, and writers
 * bracket each write with startWrite and endWrite. Snapshot copies one section into a private
 * buffer through that protocol. A buffer made from SharedMemory can be sent in a Bundle along with
 * its source binder. The receiver rebuilds it with from() and abandons it if the sender's process
 * dies.
 */
package com.htc.vr.core.jni

import android.nfc.FormatException
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import com.htc.vr.core.Logger
import java.nio.ByteBuffer
import kotlin.jvm.JvmStatic

class LockFreeBuffer private constructor(
        private val mHandle: Long,
        private val mBackend: ByteBuffer,
        private val mSharedMemory: SharedMemory? = null,
        private val mSourceBinder: IBinder = Binder()
): AutoCloseable {
    private val mDeathRecipient: IBinder.DeathRecipient = object : IBinder.DeathRecipient {
        override fun binderDied() {
            Logger.i("[LockFreeBuffer] detect death of source: ${mSourceBinder}")
            abandon()
        }
    }

    /**
     * Linked at construction and unlinked in close(), so each instance holds exactly one
     * registration.
     */
    init {
        // link to death
        mSourceBinder.linkToDeath(mDeathRecipient, 0)
    }

    fun section(section: Int): ByteBuffer {
        // A null section from native code means the index has no section, so the caller gets an
        // IndexOutOfBoundsException.
        return nSection(mHandle, section) ?: throw IndexOutOfBoundsException()
    }

    fun startRead(state: State): Boolean {
        return nStartRead(mHandle, state)
    }

    fun checkRead(state: State): Boolean {
        return nCheckRead(mHandle, state)
    }

    fun startWrite(state: State) {
        nStartWrite(mHandle, state)
    }

    fun endWrite(state: State) {
        nEndWrite(mHandle, state)
    }

    fun dump() {
        nDump(mHandle)
    }

    fun abandon() {
        nAbandon(mHandle)
    }

    fun toBundle(): Bundle {
        // Only buffers made from SharedMemory can be sent; the others fail here with
        // IllegalStateException.
        check(mSharedMemory != null)
        return mSharedMemory.toBundle().apply {
            // from() reads this binder back on the receiving side to link to the sender's death.
            putBinder("sourceBinder", mSourceBinder)
        }
    }

    override fun close() {
        // Unlinking first keeps binderDied from calling nAbandon on a handle that nDestroy has
        // already freed.
        mSourceBinder.unlinkToDeath(mDeathRecipient, 0)
        mSharedMemory?.close()
        nDestroy(mHandle)
    }

    fun createSnapshot(section: Int = 0): Snapshot {
        return Snapshot(this, section(section))
    }

    /**
     * Native code reads and writes sequence through the field ID that the companion registers.
     * Each reader or writer keeps its own State.
     */
    class State {
        internal var sequence: Int = 0
    }

    class Snapshot internal constructor(
            private val mOwner: LockFreeBuffer,
            private val mSection: ByteBuffer
    ) {
        /**
         * The private copy is as large as the whole section, whatever the caller later uses.
         */
        val byteBuffer: ByteBuffer = ByteBuffer.allocateDirect(mSection.capacity())

        private val mState = State()

        fun fetch(): Boolean {
            // The copy is redone until checkRead accepts it, so the result is never a mix of two
            // writes. If startRead refuses, fetch returns false and the buffer content is not
            // updated.
            do {
                if (!mOwner.startRead(mState)) {
                    return false
                }
                // Clearing both buffers copies the whole section from offset 0; flip then leaves
                // byteBuffer readable from 0 to the copied length.
                mSection.clear()
                byteBuffer.clear()
                byteBuffer.put(mSection)
                byteBuffer.flip()
            } while (!mOwner.checkRead(mState))
            return true
        }

        fun commit() {
            mOwner.startWrite(mState)
            // clear() sets the limit to capacity, so the full private buffer is written back, not
            // just the bytes the caller changed. The last clear resets it for the next edit.
            byteBuffer.clear()
            mSection.clear()
            mSection.put(byteBuffer)
            byteBuffer.clear()
            mOwner.endWrite(mState)
        }
    }

    companion object {
        init {
            // The library must be loaded before nInitState, which is itself native and registers
            // State.sequence for the read and write calls.
            System.loadLibrary("vrcore_component")
            nInitState(State::class.java, JniHelper.getFieldID(State::sequence))
        }

        @JvmStatic
        private external fun nInitState(state: Class<State>, fidSequence: Long)

        @JvmStatic
        private external fun nCalculateSize(sections: IntArray): Long

        @JvmStatic
        private external fun nCreate(backend: ByteBuffer, sections: IntArray): Long

        @JvmStatic
        private external fun nWrap(backend: ByteBuffer): Long

        @JvmStatic
        private external fun nDestroy(handle: Long)

        @JvmStatic
        private external fun nSection(handle: Long, section: Int): ByteBuffer?

        @JvmStatic
        private external fun nStartRead(handle: Long, state: State): Boolean

        @JvmStatic
        private external fun nCheckRead(handle: Long, state: State): Boolean

        @JvmStatic
        private external fun nStartWrite(handle: Long, state: State)

        @JvmStatic
        private external fun nEndWrite(handle: Long, state: State)

        @JvmStatic
        private external fun nDump(handle: Long)

        @JvmStatic
        private external fun nAbandon(handle: Long)

        /**
         * Returns the native size needed for these section sizes, for sizing a backend before
         * calling create.
         */
        fun calculateSize(vararg sections: Int): Long {
            return nCalculateSize(sections)
        }

        /**
         * Has no SharedMemory, so toBundle fails on the result. Its source binder is a new local
         * Binder.
         */
        fun create(backend: ByteBuffer, vararg sections: Int): LockFreeBuffer {
            val handle = nCreate(backend, sections)
            return LockFreeBuffer(handle, backend)
        }

        fun create(sharedMemory: SharedMemory, vararg sections: Int): LockFreeBuffer {
            // Mapped read-write so that nCreate can write the layout. Keeping the SharedMemory
            // lets toBundle send it and close() release it.
            val src = sharedMemory.mapReadWrite()
            val handle = nCreate(src, sections)
            return LockFreeBuffer(handle, src, sharedMemory)
        }

        fun wrap(backend: ByteBuffer): LockFreeBuffer {
            val handle = nWrap(backend)
            // A zero handle means native code found no valid layout in the backend, so nothing is
            // wrapped.
            if (handle == 0L) {
                throw FormatException("backend does not contain correct format")
            }
            return LockFreeBuffer(handle, backend)
        }

        fun from(bundle: Bundle): LockFreeBuffer {
            val sharedMemory = SharedMemory.from(bundle)
            // Throws NullPointerException when the Bundle lacks "sourceBinder", which toBundle
            // always adds.
            val sourceBinder = bundle.getBinder("sourceBinder")!!
            // The receiver maps read-only and attaches to the layout the sender wrote, without
            // creating one.
            val src = sharedMemory.mapReadOnly()
            val handle = nWrap(src)
            if (handle == 0L) {
                throw FormatException("backend does not contain correct format")
            }
            return LockFreeBuffer(handle, src, sharedMemory, sourceBinder)
        }
    }
}
