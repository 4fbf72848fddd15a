/*
 * Pairs an integer overlay type code with a name, both fixed once constructed. Only the
 * package-private two-argument constructor sets the name; the others leave it empty and the type
 * TYPE_NONE unless a code is given.
 */
package com.htc.vr.sdk.overlay;

public class VROverlayType {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_CUSTOMIZEOVERLAY = 2;
    public static final int TYPE_SYSTEMDIALOGOVERLAY = 5;
    public static final int TYPE_KEYBOARDOVERLAY = 6;
    public static final int TYPE_STRESSTESTOVERLAY = 7;
    static final int TYPE_CAMERAOVERLAY = 10;
    public static final int TYPE_BINARYCOMPATIBILITY=9;
    private int _type=TYPE_NONE;
    private String _name = "";

    public VROverlayType(){
    }
    public VROverlayType(final int type){
        _type = type;
    }

    VROverlayType(final int type, final String name){
        _type = type;
        _name = name;
    }
    public int getType(){
        return _type;
    }
    String getName(){
        return _name;
    }
}
