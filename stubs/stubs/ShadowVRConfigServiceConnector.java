// Stand-in for the native runtime's neck model: records the offsets it is given.
package stubs;

import com.htc.vr.sdk.VRConfigServiceConnector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(VRConfigServiceConnector.class)
public class ShadowVRConfigServiceConnector {
    /** The neck model offsets received, as {vertical, horizontal}. */
    public static final List<float[]> neckModelOffsets = new ArrayList<>();

    @Implementation
    protected static void nativeSetNeckModelOffset(float verticalOffset, float horizontalOffset) {
        neckModelOffsets.add(new float[] {verticalOffset, horizontalOffset});
    }
}
