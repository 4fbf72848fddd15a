package vive.wave.vr.oem.lib;

import android.view.Surface;

// The VR activity as the OEM service's client.
interface IVRCustomizedOEMClient_api1 {
    void screenshot(int type);
    boolean startScreenRecord(in Surface surface, int type);
    boolean stopScreenRecord();
}
