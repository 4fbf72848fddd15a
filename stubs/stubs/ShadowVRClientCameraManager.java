// Stand-in for the native runtime's camera side: keeps the camera manager native code calls back
// and records the frames and camera states it is given.
package stubs;

import com.htc.vr.sdk.VRClientCameraManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

@Implements(VRClientCameraManager.class)
public class ShadowVRClientCameraManager {
    public static VRClientCameraManager manager;
    /** Frames received, as {frame, width, height, timestampNs}. */
    public static final List<Object[]> frames = new ArrayList<>();
    /** Camera states received: true for stopped. */
    public static final List<Boolean> states = new ArrayList<>();

    @RealObject
    private VRClientCameraManager realObject;

    public static void reset() {
        manager = null;
        frames.clear();
        states.clear();
    }

    @Implementation
    protected void nativeInit() {
        manager = realObject;
    }

    @Implementation
    protected synchronized void onCameraFrameAvailable(byte[] frame, int width, int height, long timestampNs) {
        frames.add(new Object[] {frame, width, height, timestampNs});
    }

    @Implementation
    protected void onAndroidCameraState(boolean stopped) {
        states.add(stopped);
    }
}
