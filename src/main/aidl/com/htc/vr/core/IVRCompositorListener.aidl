package com.htc.vr.core;

import android.os.Bundle;
import com.htc.vr.core.IVRCompositor;

// Told when a compositor comes and goes.
interface IVRCompositorListener {
    void compositorAvailable(IVRCompositor compositor, in Bundle info);
    void compositorUnavailable(IVRCompositor compositor);
}
