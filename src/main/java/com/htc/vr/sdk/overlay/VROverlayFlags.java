/*
 * Holds an immutable int bit mask of overlay flags, with single-bit constants meant to be ORed
 * together, e.g. FLAG_POSE_HEADLOCKED | FLAG_EYE_LEFT gives 17.
 */
package com.htc.vr.sdk.overlay;

public class VROverlayFlags{
    public static  final int FLAG_POSE_HEADLOCKED  = 1;
    public static  final int FLAG_EYE_LEFT = 1 << 4;
    public static  final int FLAG_EYE_RIGHT = 1 << 5;
    public static  final int FLAG_RENDER_DOUBLE = 1 << 8;
    /**
     * Constants are not listed in bit order: FLAG_WRAP is bit 16, while FLAG_CONTROLLABLE and
     * FLAG_SHOW_GAZE below are bits 12 and 13.
     */
    public static  final int FLAG_WRAP = 1 << 16;
    public static  final int FLAG_CONTROLLABLE = 1 << 12;
    public static  final int FLAG_SHOW_GAZE = 1 << 13;
    public static  final int FLAG_DIM_BEHIND = 1 << 20;
    public static  final int FLAG_EFFECT_FADEINOUT = 1 << 28;
    public static  final int FLAG_LAYER_1 = 1 << 25;
    private final int mFlags;
    public VROverlayFlags(final int _flags){
        mFlags = _flags;
    }
    public int getFlags(){
        return mFlags;
    }

}
