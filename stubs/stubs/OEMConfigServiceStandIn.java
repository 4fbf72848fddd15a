// Stand-in for the OEM configuration service (vive.wave.vr.oem/.data.config.VRConfigService):
// answers configuration values, virtual-wall images and scales from what it holds.
package stubs;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import vive.wave.vr.oem.lib.IVRConfigService;

public class OEMConfigServiceStandIn extends IVRConfigService.Stub {
    public static final String PACKAGE = "vive.wave.vr.oem";
    public static final String SERVICE_CLASS = "vive.wave.vr.oem.data.config.VRConfigService";

    public final Map<String, String> values = new HashMap<>();
    public Bitmap wallTile;
    public Bitmap wallCamera;
    public float scaledTile;
    public float scaledCamera;
    public float extendHeight;

    @Override
    public String getConfigValue(String key) {
        return values.get(key);
    }

    @Override
    public Bitmap getVirtualWallTileImage() {
        return wallTile;
    }

    @Override
    public Bitmap getVirtualWallCameraImage() {
        return wallCamera;
    }

    @Override
    public float getVirtualWallScaledTile() {
        return scaledTile;
    }

    @Override
    public float getVirtualWallScaledCamera() {
        return scaledCamera;
    }

    @Override
    public float getVirtualWallExtendHeight() {
        return extendHeight;
    }
}
