package com.htc.vr.core;

import android.view.Surface;

// A layer the client renders into; the compositor hands it its surface.
interface IVRCompositorLayer {
    void surfaceCreated(in Surface surface);
    void surfaceDestroyed();
}
