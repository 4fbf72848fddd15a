// Stand-in for the native runtime's display-vsync input: counts the vsyncs it is signalled.
package stubs;

import com.htc.vr.sdk.VRDispVsync;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicInteger;

@Implements(VRDispVsync.class)
public class ShadowVRDispVsync {
    public static final AtomicInteger vsyncs = new AtomicInteger();

    @Implementation
    protected void nativeOnVsync(long frameTimeNanos) {
        vsyncs.incrementAndGet();
    }
}
