package vive.wave.vr.oem.lib;

import android.graphics.Bitmap;
import vive.wave.vr.oem.lib.IVRCustomizedOEMClient_api1;

// The OEM service: its registered client takes screenshots and recordings for it.
interface IVRCustomizedOEMService_api1 {
    void registerClient(IVRCustomizedOEMClient_api1 client);
    void registerClientLocked(IVRCustomizedOEMClient_api1 client);
    void unregisterClient();
    void unregisterClientLocked(IVRCustomizedOEMClient_api1 client);
    void setScreenshotBitmap(in Bitmap bitmap);
}
