// Stand-in for the native VR runtime's side of VRPlatform: keeps the platform that native code
// calls back (the one handed over by nativeSetJniBridge), takes screenshots (a plain bitmap, handed
// back through onScreenshotResult) and keeps the virtual displays it is asked to add.
package stubs;

import android.graphics.Bitmap;
import android.view.Surface;

import com.htc.vr.sdk.VRPlatform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(VRPlatform.class)
public class ShadowVRPlatform {
    /** The platform native code calls back, or null before it was handed over. */
    public static VRPlatform platform;
    public static final int SCREENSHOT_WIDTH = 256;
    public static final int SCREENSHOT_HEIGHT = 144;
    /** Whether the runtime can take a screenshot now. */
    public static boolean screenshotAvailable;
    /** The virtual displays added and not removed: id to surface. */
    public static final Map<Integer, Surface> virtualDisplays = new LinkedHashMap<>();
    private static int sLastDisplayId;

    @RealObject
    private VRPlatform realPlatform;

    public static void reset() {
        platform = null;
        screenshotAvailable = true;
        virtualDisplays.clear();
        sLastDisplayId = 0;
    }

    @Implementation
    protected void nativeSetJniBridge() {
        platform = realPlatform;
    }

    @Implementation
    protected void nativeEndJniBridge() {
        platform = null;
    }

    @Implementation
    protected boolean nativeTakeScreenshotAsync(int requestCode, int cropMode) {
        if (!screenshotAvailable) {
            return false;
        }
        realPlatform.onScreenshotResult(requestCode,
                Bitmap.createBitmap(SCREENSHOT_WIDTH, SCREENSHOT_HEIGHT, Bitmap.Config.ARGB_8888));
        return true;
    }

    @Implementation
    protected static synchronized int nativeVirtualDisplayAdd(Surface surface, int type, int usage) {
        virtualDisplays.put(++sLastDisplayId, surface);
        return sLastDisplayId;
    }

    @Implementation
    protected static synchronized void nativeVirtualDisplayRemove(int displayId) {
        virtualDisplays.remove(displayId);
    }
}
