package com.htc.vr.core;

import android.content.res.AssetFileDescriptor;

// Extension of the runtime service: controller model files.
interface IVRServiceExtension_api1 {
    AssetFileDescriptor getControllerModelFileDescriptor(int controller);
}
