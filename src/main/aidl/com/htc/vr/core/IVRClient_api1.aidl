package com.htc.vr.core;

import android.os.Bundle;
import com.htc.vr.core.InteractionMode;

// The client token: the runtime service calls the activity through it.
interface IVRClient_api1 {
    void finishActivity();
    void serverReady(boolean hasExternalDisplay, boolean dimScreen);
    String getSDKVersion();
    InteractionMode getInteractionMode();
    void updateOEMInternalBinder(IBinder oem);
    void notifyConfigChanged(in Bundle config);
}
