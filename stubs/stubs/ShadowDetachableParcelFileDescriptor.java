// Stand-in for the platform's descriptor hand-over: detachFd gives the raw descriptor to native code
// (a JVM has no owner tags on its descriptors), on top of Robolectric's file descriptors.
package stubs;

import android.os.ParcelFileDescriptor;
import android.util.CloseGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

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
}
