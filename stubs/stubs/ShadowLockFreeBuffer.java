// Stand-in for the lock-free buffer of the native component library (vrcore_component): a header
// (magic, section count, sequence, section sizes) then the sections, over the given ByteBuffer.
// Writers make the sequence odd while they write; a read is good when the sequence it started on
// was even and is unchanged after the copy.
package stubs;

import com.htc.vr.core.jni.LockFreeBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(LockFreeBuffer.class)
public class ShadowLockFreeBuffer {
    private static final int MAGIC = 0x4C464231;
    private static final int SEQUENCE = 8;
    private static final Object sLock = new Object();
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, Layout> sLayouts = new ConcurrentHashMap<>();

    private static class Layout {
        final ByteBuffer backend;
        final int[] offsets;
        final int[] sizes;
        volatile boolean abandoned;

        Layout(ByteBuffer backend, int[] sizes) {
            this.backend = backend;
            this.sizes = sizes;
            offsets = new int[sizes.length];
            int offset = header(sizes.length);
            for (int i = 0; i < sizes.length; i++) {
                offsets[i] = offset;
                offset += align(sizes[i]);
            }
        }
    }

    private static int header(int sections) {
        return align(12 + 4 * sections);
    }

    private static int align(int size) {
        return (size + 7) & ~7;
    }

    private static long add(Layout layout) {
        long handle = sNextHandle.getAndIncrement();
        sLayouts.put(handle, layout);
        return handle;
    }

    @Implementation
    protected static long nCalculateSize(int[] sections) {
        long size = header(sections.length);
        for (int section : sections) {
            size += align(section);
        }
        return size;
    }

    @Implementation
    protected static long nCreate(ByteBuffer backend, int[] sections) {
        synchronized (sLock) {
            backend.putInt(0, MAGIC).putInt(4, sections.length).putInt(SEQUENCE, 0);
            for (int i = 0; i < sections.length; i++) {
                backend.putInt(12 + 4 * i, sections[i]);
            }
        }
        return add(new Layout(backend, sections.clone()));
    }

    @Implementation
    protected static long nWrap(ByteBuffer backend) {
        synchronized (sLock) {
            if (backend.capacity() < 12 || backend.getInt(0) != MAGIC) {
                return 0;
            }
            int[] sizes = new int[backend.getInt(4)];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = backend.getInt(12 + 4 * i);
            }
            return add(new Layout(backend, sizes));
        }
    }

    @Implementation
    protected static void nDestroy(long handle) {
        sLayouts.remove(handle);
    }

    @Implementation
    protected static ByteBuffer nSection(long handle, int section) {
        Layout layout = sLayouts.get(handle);
        if (section < 0 || section >= layout.sizes.length) {
            return null;
        }
        ByteBuffer view = layout.backend.duplicate();
        view.position(layout.offsets[section]).limit(layout.offsets[section] + layout.sizes[section]);
        return view.slice();
    }

    @Implementation
    protected static boolean nStartRead(long handle, LockFreeBuffer.State state) throws InterruptedException {
        Layout layout = sLayouts.get(handle);
        while (!layout.abandoned) {
            synchronized (sLock) {
                int sequence = layout.backend.getInt(SEQUENCE);
                if (sequence % 2 == 0) {
                    ReflectionHelpers.setField(state, "sequence", sequence);
                    return true;
                }
            }
            Thread.sleep(1);
        }
        return false;
    }

    @Implementation
    protected static boolean nCheckRead(long handle, LockFreeBuffer.State state) {
        synchronized (sLock) {
            int started = ReflectionHelpers.getField(state, "sequence");
            return sLayouts.get(handle).backend.getInt(SEQUENCE) == started;
        }
    }

    @Implementation
    protected static void nStartWrite(long handle, LockFreeBuffer.State state) {
        bump(handle);
    }

    @Implementation
    protected static void nEndWrite(long handle, LockFreeBuffer.State state) {
        bump(handle);
    }

    private static void bump(long handle) {
        synchronized (sLock) {
            ByteBuffer backend = sLayouts.get(handle).backend;
            backend.putInt(SEQUENCE, backend.getInt(SEQUENCE) + 1);
        }
    }

    @Implementation
    protected static void nAbandon(long handle) {
        sLayouts.get(handle).abandoned = true;
    }
}
