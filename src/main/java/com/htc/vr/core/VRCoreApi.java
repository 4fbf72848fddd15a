package com.htc.vr.core;

/**
 * The native runtime's device queries.
 */
public class VRCoreApi {
    static {
        // Loaded once with the class, before any native method here can run.
        System.loadLibrary("wvr_runtime");
    }

    /**
     * The devices connected now.
     */
    public DeviceInformation[] getDevices() {
        return nativeGetDevices();
    }

    private static native DeviceInformation[] nativeGetDevices();
}
