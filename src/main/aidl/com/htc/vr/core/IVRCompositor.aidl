package com.htc.vr.core;

import android.os.Bundle;
import android.view.Surface;
import com.htc.vr.core.IVRCompositorLayer;

// A compositor of the runtime: output surfaces and the layers composed into them.
interface IVRCompositor {
    void registerOutputSurface(IBinder token, in Surface surface, int width, int height);
    void unregisterOutputSurface(IBinder token);
    void registerLayer(IVRCompositorLayer layer, int width, int height, int order, in Bundle config);
    void unregisterLayer(IVRCompositorLayer layer);
}
