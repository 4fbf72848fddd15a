package com.htc.vr.sdk.overlay;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.overlay.IVROverlayActivityCallback;
import com.htc.vr.sdk.overlay.IVRPassThroughOverlayApi;

// The runtime's overlay service: it learns the activity's state and input events.
interface IVROverlayServiceManager {
    void registerCallbackVersion(String version, IVROverlayActivityCallback cb);
    void onVROverlayResume();
    void triggerClientReady();
    void onVROverlayPause();
    void onVROverlayDestroy();
    void onButtonEvent(in VREventType type, in VRInputId id);
    void onButtonDeviceEvent(in VREventType type, in VRInputId id, int value);
    void onReceiveEvent(int type, int id, int value);
    void onRayEvent(int id, float x, float y, int delta);
    void onInteractionModeChange(int mode);
    void onGazeTriggerTypeChange(int mode);
    IVRPassThroughOverlayApi getPassThroughCallback();
    void onOverlayShow(int id);
    void onOverlayDismiss(int id);
    void onDefaultTriggerIdChanged(in VRInputId id);
}
