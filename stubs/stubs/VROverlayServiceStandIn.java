// Stand-in for the runtime's overlay service of package com.htc.vr.core.server
// (.VROverlayServiceManager): keeps the activity callback and records the events it is told; its
// pass-through overlay records what it is asked to do.
package stubs;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.overlay.IVROverlayActivityCallback;
import com.htc.vr.sdk.overlay.IVROverlayServiceManager;
import com.htc.vr.sdk.overlay.IVRPassThroughOverlayApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each overlay call as a string in events, adding under the list's lock, and keeps the
 * last registered callback. getPassThroughCallback returns the passThrough field, whose default
 * inner object adds passThrough-prefixed entries to the same list for show, hide, start and stop.
 */
public class VROverlayServiceStandIn extends IVROverlayServiceManager.Stub {
    /** Every event, in order, as "name(arguments)". */
    public final List<String> events = new ArrayList<>();
    public IVROverlayActivityCallback callback;
    public IVRPassThroughOverlayApi passThrough = new PassThrough();

    private void event(String event) {
        synchronized (events) {
            events.add(event);
        }
    }

    @Override
    public void registerCallbackVersion(String version, IVROverlayActivityCallback cb) {
        event("registerCallbackVersion(" + version + ")");
        callback = cb;
    }

    @Override
    public void onVROverlayResume() {
        event("onVROverlayResume()");
    }

    @Override
    public void triggerClientReady() {
        event("triggerClientReady()");
    }

    @Override
    public void onVROverlayPause() {
        event("onVROverlayPause()");
    }

    @Override
    public void onVROverlayDestroy() {
        event("onVROverlayDestroy()");
    }

    @Override
    public void onButtonEvent(VREventType type, VRInputId id) {
        event("onButtonEvent(" + type + "," + id + ")");
    }

    @Override
    public void onButtonDeviceEvent(VREventType type, VRInputId id, int value) {
        event("onButtonDeviceEvent(" + type + "," + id + "," + value + ")");
    }

    @Override
    public void onReceiveEvent(int type, int id, int value) {
        event("onReceiveEvent(" + type + "," + id + "," + value + ")");
    }

    @Override
    public void onRayEvent(int id, float x, float y, int delta) {
        event("onRayEvent(" + id + "," + x + "," + y + "," + delta + ")");
    }

    @Override
    public void onInteractionModeChange(int mode) {
        event("onInteractionModeChange(" + mode + ")");
    }

    @Override
    public void onGazeTriggerTypeChange(int mode) {
        event("onGazeTriggerTypeChange(" + mode + ")");
    }

    @Override
    public IVRPassThroughOverlayApi getPassThroughCallback() {
        return passThrough;
    }

    @Override
    public void onOverlayShow(int id) {
        event("onOverlayShow(" + id + ")");
    }

    @Override
    public void onOverlayDismiss(int id) {
        event("onOverlayDismiss(" + id + ")");
    }

    @Override
    public void onDefaultTriggerIdChanged(VRInputId id) {
        event("onDefaultTriggerIdChanged(" + id + ")");
    }

    private class PassThrough extends IVRPassThroughOverlayApi.Stub {
        @Override
        public void show(boolean useThread) {
            event("passThrough.show(" + useThread + ")");
        }

        @Override
        public void hide(boolean useThread) {
            event("passThrough.hide(" + useThread + ")");
        }

        @Override
        public void start(boolean useThread) {
            event("passThrough.start(" + useThread + ")");
        }

        @Override
        public void stop(boolean useThread) {
            event("passThrough.stop(" + useThread + ")");
        }
    }
}
