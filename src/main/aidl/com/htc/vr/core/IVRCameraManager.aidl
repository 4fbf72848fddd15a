package com.htc.vr.core;

import com.htc.vr.core.IVRCameraListener;

// The runtime's cameras, announced to the registered listeners.
interface IVRCameraManager {
    void registerCameraListener(IVRCameraListener listener);
    void unregisterCameraListener(IVRCameraListener listener);
}
