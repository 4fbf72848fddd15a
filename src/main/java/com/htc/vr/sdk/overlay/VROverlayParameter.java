/*
 * Shared constants: four string keys (ACTION, DATA, ID, RESULT) and integer action codes. The
 * codes are not contiguous: setters run 0 to 5, a pair sits at 30200 and 30201, and one getter
 * uses 1000.
 */
package com.htc.vr.sdk.overlay;

public class VROverlayParameter {
    public static final String ACTION = "action";
    public static final String DATA = "data";
    public static final String ID = "id";
    public static final String RESULT = "result";

    public static final int ACTION_SET_FLAGS = 0;
    public static final int ACTION_SET_CROPUV = 1;
    public static final int ACTION_SET_HMD_POSE = 2;
    public static final int ACTION_SET_PASSTHROUGH_STATUS = 3;
    public static final int ACTION_SET_SHOW_PASSTHROUGH_CONTROLLER = 4;
    public static final int ACTION_SET_PASSTHROUGH_RAY_BEGIN_SHIFT = 5;

    public static final int ACTION_SET_PASSTHROUGHOVERLAY_HIDDENBYSYSTEM = 30201;
    public static final int ACTION_SET_PASSTHROUGHOVERLAY_SHOWNBYSYSTEM = 30200;

    public static final int ACTION_GET_CLIPPING_PLANE_BOUNDARY = 1000;
}
