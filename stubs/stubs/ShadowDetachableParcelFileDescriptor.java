// Stand-in for the platform's descriptor hand-over, on top of Robolectric's file descriptors:
// detachFd gives the raw descriptor to native code (a JVM has no owner tags on its descriptors),
// and fromFd duplicates a raw descriptor by opening its file again.
package stubs;

import android.os.ParcelFileDescriptor;
import android.util.CloseGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @RealObject
    private ParcelFileDescriptor realDescriptor;

    @Implementation
    protected int detachFd() {
        int fd = realDescriptor.getFd();
        // the descriptor now belongs to the caller: this object no longer guards it
        ((CloseGuard) ReflectionHelpers.getField(realDescriptor, "mGuard")).close();
        return fd;
    }

    /**
     * The platform duplicates fd; this reopens its file read-write with a fresh offset.
     */
    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        return ParcelFileDescriptor.open(Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd)).toFile(),
                ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
