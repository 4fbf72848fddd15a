/*
 * Loads the wvr_runtime native library on first use and exposes two native version setters.
 */
package com.htc.vr.sdk;

public class WvrBridge {

    static {
        System.loadLibrary("wvr_runtime");
    }

    public static native void nativeSetRuntimeVerion(int ver);
    public static native void nativeSetServerVersionCode(int serverVerionCode);

}
