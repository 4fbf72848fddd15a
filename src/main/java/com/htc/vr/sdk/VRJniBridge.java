package com.htc.vr.sdk;

/**
 * Static queries and activity lifecycle notifications of the native runtime.
 */
public class VRJniBridge {
    static {
        // Loaded with the class, before any of these static native methods can run.
        System.loadLibrary("vr_jni");
    }

    /** 1..3, see InteractionMode. */
    public static native int nativeGetInteractionMode();
    /** 1..3, see GazeTriggerType. */
    public static native int nativeGetGazeTriggerType();
    public static native int nativeGetWaveSDKVersion();

    public static native void onVRActivityResume();
    public static native void onVRActivityPause();
    public static native void onVRActivityDestroy();
}
