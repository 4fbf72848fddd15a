// Stand-in for the shared memory of the native component library (vrcore_component): a region is
// a memory-mapped temporary file, handed over by its file descriptor as ashmem would be.
package stubs;

import android.os.ParcelFileDescriptor;

import com.htc.vr.core.jni.SharedMemory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(SharedMemory.class)
public class ShadowSharedMemory {
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, Region> sRegions = new ConcurrentHashMap<>();

    private static class Region {
        final int fd;
        final int size;
        final MappedByteBuffer map;
        final ParcelFileDescriptor owner;

        Region(File file, int fd, int size, ParcelFileDescriptor owner) throws IOException {
            this.fd = fd;
            this.size = size;
            this.owner = owner;
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.setLength(size);
                map = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, size);
            }
        }
    }

    private static long add(Region region) {
        long handle = sNextHandle.getAndIncrement();
        sRegions.put(handle, region);
        return handle;
    }

    @Implementation
    protected static long nCreate(int size, String name) throws IOException {
        File file = File.createTempFile("shm", name);
        file.deleteOnExit();
        ParcelFileDescriptor owner = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        return add(new Region(file, owner.getFd(), size, owner));
    }

    @Implementation
    protected static long nAdopt(int fd, int size) throws IOException {
        File file = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd)).toFile();
        return add(new Region(file, fd, size, null));
    }

    @Implementation
    protected static int nGetFd(long handle) {
        return sRegions.get(handle).fd;
    }

    @Implementation
    protected static int nGetSize(long handle) {
        return sRegions.get(handle).size;
    }

    @Implementation
    protected static ByteBuffer nMap(long handle, boolean readOnly) {
        MappedByteBuffer map = sRegions.get(handle).map;
        return readOnly ? map.asReadOnlyBuffer() : map.duplicate();
    }

    @Implementation
    protected static void nDestroy(long handle) throws IOException {
        Region region = sRegions.remove(handle);
        if (region != null && region.owner != null) {
            region.owner.close();
        }
    }
}
