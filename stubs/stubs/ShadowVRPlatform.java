// Stand-in for the native VR runtime's side of VRPlatform: keeps the platform that native code
// would call back (the one handed over by nativeSetJniBridge).
package stubs;

import com.htc.vr.sdk.VRPlatform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VRPlatform.class)
public class ShadowVRPlatform {
    /** The platform native code calls back, or null before it was handed over. */
    public static VRPlatform platform;

    @RealObject
    private VRPlatform realPlatform;

    public static void reset() {
        platform = null;
    }

    @Implementation
    protected void nativeSetJniBridge() {
        platform = realPlatform;
    }

    @Implementation
    protected void nativeEndJniBridge() {
        platform = null;
    }
}
