package com.htc.vr.sdk.overlay;

// The camera pass-through overlay of the runtime.
interface IVRPassThroughOverlayApi {
    void show(boolean useThread);
    void hide(boolean useThread);
    void start(boolean useThread);
    void stop(boolean useThread);
}
