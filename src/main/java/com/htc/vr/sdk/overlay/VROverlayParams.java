/*
 * Bundles an overlay type with its flags and an optional format. The public type-only constructor
 * picks default flags from the type, while package-private constructors and setVROverlayFlags let
 * code in this package set flags directly.
 */
package com.htc.vr.sdk.overlay;

public class VROverlayParams {
    private VROverlayFlags mFlags;
    private VROverlayType type=new VROverlayType();
    private VROverlayFormat format;

    /**
     * Leaves type as TYPE_NONE and both flags and format null.
     */
    public VROverlayParams() {
    }

    public VROverlayParams(final VROverlayType _type){
        type=_type;
        // _type must not be null, or getType throws NullPointerException. System dialogs get a
        // mask of 1125888 (bits 20, 16, 13 and 12); any type other than these two leaves mFlags
        // null.
        if(type.getType() == VROverlayType.TYPE_SYSTEMDIALOGOVERLAY) {
            mFlags = new VROverlayFlags(VROverlayFlags.FLAG_DIM_BEHIND | VROverlayFlags.FLAG_WRAP | VROverlayFlags.FLAG_SHOW_GAZE | VROverlayFlags.FLAG_CONTROLLABLE);
        }else if (type.getType() == VROverlayType.TYPE_CUSTOMIZEOVERLAY){
            mFlags = new VROverlayFlags(VROverlayFlags.FLAG_POSE_HEADLOCKED);
        }
    }

    VROverlayParams(final VROverlayType _type, final VROverlayFlags _flags){
        type=_type;
        mFlags = _flags;
    }
    VROverlayParams(final VROverlayType _type, final VROverlayFlags _flags, final VROverlayFormat _format){
        type=_type;
        mFlags = _flags;
        format = _format;
    }
    public VROverlayType getVROverlayType(){
        return type;
    }
    VROverlayFlags getVROverlayFlags() {
        return mFlags;
    }

    void setVROverlayFlags( int flags) {
        // Replaces the flags object rather than changing the old one.
        mFlags = new VROverlayFlags(flags);
    }
    VROverlayFormat getVROverlayFormat() {
        return format;
    }
}
