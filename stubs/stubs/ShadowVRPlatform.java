// Stand-in for the native VR runtime's side of VRPlatform: keeps the platform that native code
// calls back (the one handed over by nativeSetJniBridge), takes screenshots (a plain bitmap, handed
// back through onScreenshotResult), keeps the virtual displays it is asked to add and the overlays
// it shows, and records what the overlay and configuration natives receive.
package stubs;

import android.graphics.Bitmap;
import android.view.Surface;

import com.htc.vr.sdk.VRPlatform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.htc.vr.sdk.VRConfigServiceConnector;
import com.htc.vr.sdk.overlay.VRPassThroughParameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
    /** The overlays shown now. */
    public static final Set<Integer> shownOverlays = new HashSet<>();
    /** The clipping plane boundary native reports. */
    public static final float[] CLIPPING_PLANE_BOUNDARY = {-1f, 1f, -1f, 1f};
    /** Every recorded native call, in order, as {name, arguments...}. */
    private static final List<Object[]> sCalls = new ArrayList<>();

    @RealObject
    private VRPlatform realPlatform;

    public static void reset() {
        platform = null;
        screenshotAvailable = true;
        virtualDisplays.clear();
        sLastDisplayId = 0;
        shownOverlays.clear();
        synchronized (sCalls) {
            sCalls.clear();
        }
    }

    /** The arguments of each recorded call of the named native, in order. */
    public static List<Object[]> calls(String name) {
        synchronized (sCalls) {
            return sCalls.stream().filter(call -> call[0].equals(name))
                    .map(call -> java.util.Arrays.copyOfRange(call, 1, call.length)).collect(Collectors.toList());
        }
    }

    private static int record(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        synchronized (sCalls) {
            sCalls.add(call);
        }
        return 0;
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

    @Implementation
    protected static int nativeCreateOverlay(int contextId, int overlayId) {
        record("nativeCreateOverlay", contextId, overlayId);
        return overlayId;
    }

    @Implementation
    protected static int nativeDestroyOverlay(int contextId, int overlayId) {
        shownOverlays.remove(overlayId);
        return record("nativeDestroyOverlay", contextId, overlayId);
    }

    @Implementation
    protected static int nativeShowOverlay(int contextId, int overlayId) {
        shownOverlays.add(overlayId);
        return record("nativeShowOverlay", contextId, overlayId);
    }

    @Implementation
    protected static int nativeHideOverlay(int contextId, int overlayId) {
        shownOverlays.remove(overlayId);
        return record("nativeHideOverlay", contextId, overlayId);
    }

    @Implementation
    protected static boolean nativeIsOverlayShow(int contextId, int overlayId) {
        return shownOverlays.contains(overlayId);
    }

    @Implementation
    protected static int nativeSetOverlay(int contextId, int overlayId, Bitmap bitmap) {
        return record("nativeSetOverlay", contextId, overlayId, bitmap.getWidth(), bitmap.getHeight());
    }

    @Implementation
    protected static int nativeSetOverlayPose(int contextId, int overlayId, double[] pose) {
        return record("nativeSetOverlayPose", contextId, overlayId, pose.clone());
    }

    @Implementation
    protected static int nativeSetOverlayAlpha(int contextId, int overlayId, float alpha) {
        return record("nativeSetOverlayAlpha", contextId, overlayId, alpha);
    }

    @Implementation
    protected static int nativeSetOverlayFlags(int contextId, int overlayId, int flags) {
        return record("nativeSetOverlayFlags", contextId, overlayId, flags);
    }

    @Implementation
    protected static int nativeSetOverlayEGLImage(int contextId, int overlayId, int texture, int width, int height, float[] uvtrans, long extensionTextureId) {
        return record("nativeSetOverlayEGLImage", contextId, overlayId, texture, width, height);
    }

    @Implementation
    protected static float[] nativeGetClippingPlaneBoundary(int contextId) {
        return CLIPPING_PLANE_BOUNDARY.clone();
    }

    @Implementation
    protected static int nativeLoadingBitmap(int contextId, Bitmap bitmap) {
        return record("nativeLoadingBitmap", contextId, bitmap);
    }

    @Implementation
    protected static void nativeSetControllerTranslation(float x, float y, float z) {
        record("nativeSetControllerTranslation", x, y, z);
    }

    @Implementation
    protected static void nativeSetBatteryShowHidePolicy(int show) {
        record("nativeSetBatteryShowHidePolicy", show);
    }

    @Implementation
    protected static void nativeSetControllerBeamAttributeClass(VRConfigServiceConnector.ControllerBeamAttribute attr) {
        record("nativeSetControllerBeamAttributeClass", attr);
    }

    @Implementation
    protected static void nativeSetControllerPointAttributeClass(VRConfigServiceConnector.ControllerPointAttribute attr) {
        record("nativeSetControllerPointAttributeClass", attr);
    }

    @Implementation
    protected static void nativeSetArmModel(VRConfigServiceConnector.ControllerArmModelAttribute attr) {
        record("nativeSetArmModel", attr);
    }

    @Implementation
    protected static void nativeSetOverlayAttributeClass(VRConfigServiceConnector.OverlayAttribute attr) {
        record("nativeSetOverlayAttributeClass", attr);
    }

    @Implementation
    protected static void nativeSetPerformanceAttribute(VRConfigServiceConnector.PerformanceConfigAttribute attr) {
        record("nativeSetPerformanceAttribute", attr);
    }

    @Implementation
    protected static void nativeSetAdaptiveQualityAttribute(VRConfigServiceConnector.AdaptiveQualityAttribute attr) {
        record("nativeSetAdaptiveQualityAttribute", attr);
    }

    @Implementation
    protected static void nativeSetPassThroughAttribute(VRPassThroughParameter value) {
        record("nativeSetPassThroughAttribute", value);
    }

    @Implementation
    protected static int nativeSetBeamPolicy(int key, boolean enable) {
        return record("nativeSetBeamPolicy", key, enable);
    }

    @Implementation
    protected static void nativeCustomizeChaperone(int key, Bitmap floor, Bitmap wall, float floorAlpha, float wallAlpha, float fadeDistance) {
        record("nativeCustomizeChaperone", key, floor, wall, floorAlpha, wallAlpha, fadeDistance);
    }

    @Implementation
    protected static int nativeRecordBitmap(int contextId, Bitmap bitmap, float x, float y, float z) {
        return record("nativeRecordBitmap", contextId, bitmap, x, y, z);
    }

    @Implementation
    protected static void setViewportOffset(float xOffset, float yOffset, boolean offX) {
        record("setViewportOffset", xOffset, yOffset, offX);
    }
}
