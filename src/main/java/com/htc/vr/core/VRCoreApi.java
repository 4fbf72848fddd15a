package com.htc.vr.core;

/**
 * The native runtime's device queries.
 */
public class VRCoreApi {
    static {
        System.loadLibrary("wvr_runtime");
    }

    /**
     * The devices connected now; never null.
     */
    public DeviceInformation[] getDevices() {
        DeviceInformation[] devices = nativeGetDevices();
        return devices != null ? devices : new DeviceInformation[0];
    }

    private static native DeviceInformation[] nativeGetDevices();
}
