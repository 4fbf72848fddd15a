package vive.wave.vr.oem.lib;

import android.graphics.Bitmap;

// The OEM configuration service: values for the keys the runtime does not hold.
interface IVRConfigService {
    String getConfigValue(String key);
    Bitmap getVirtualWallTileImage();
    Bitmap getVirtualWallCameraImage();
    float getVirtualWallScaledTile();
    float getVirtualWallScaledCamera();
    float getVirtualWallExtendHeight();
}
