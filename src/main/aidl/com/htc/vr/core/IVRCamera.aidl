package com.htc.vr.core;

import android.os.Bundle;
import android.view.Surface;

// A camera of the runtime: its description and the surface its frames are drawn into.
interface IVRCamera {
    Bundle getVRCameraInfo(IBinder token);
    Bundle getVRCameraInfo2(IBinder token);
    void registerImageUpdateSurface(IBinder token, in Surface surface);
    void unregisterImageUpdateSurface(IBinder token);
    float[] getStereoCameraIntrinsic(IBinder token);
}
