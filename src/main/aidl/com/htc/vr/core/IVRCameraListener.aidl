package com.htc.vr.core;

import com.htc.vr.core.IVRCamera;

// Told when a camera of the runtime comes and goes.
interface IVRCameraListener {
    void onCameraAvailable(IVRCamera camera);
    void onCameraUnavailable(IVRCamera camera);
}
