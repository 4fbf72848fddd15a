/*
 * Pairs each controller input constant with its VRTypes input id and keeps an id-to-constant map
 * for intToEnum and contains. Parcels carry the ordinal, so the order of the constants is part of
 * the wire format.
 */
package com.htc.vr.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.vr.sdk.overlay.VRTypes;

import java.util.HashMap;
import java.util.Map;

/**
 * Controller input ids sent to the overlay service, with the values of VRTypes.WVR_InputId_*.
 * Parcelled by ordinal, as InteractionMode is.
 */
public enum VRInputId implements Parcelable {
    System(VRTypes.WVR_InputId_System),
    Menu(VRTypes.WVR_InputId_Menu),
    Grip(VRTypes.WVR_InputId_Grip),
    DPad_Left(VRTypes.WVR_InputId_DPad_Left),
    DPad_Up(VRTypes.WVR_InputId_DPad_Up),
    DPad_Right(VRTypes.WVR_InputId_DPad_Right),
    DPad_Down(VRTypes.WVR_InputId_DPad_Down),
    Volume_Up(VRTypes.WVR_InputId_Volume_Up),
    Volume_Down(VRTypes.WVR_InputId_Volume_Down),
    Digital_Trigger(VRTypes.WVR_InputId_Digital_Trigger),
    Back(VRTypes.WVR_InputId_Back),
    Enter(VRTypes.WVR_InputId_Enter),
    Touchpad(VRTypes.WVR_InputId_Touchpad),
    Trigger(VRTypes.WVR_InputId_Trigger),
    Thumbstick(VRTypes.WVR_InputId_Thumbstick);

    private final int id;
    private static final Map<Integer, VRInputId> map = new HashMap<Integer, VRInputId>();

    static {
        for (VRInputId e : values()) {
            // Built once when the class loads; a duplicated id would keep the later constant.
            map.put(e.id, e);
        }
    }

    VRInputId(int i) {
        id = i;
    }

    public static VRInputId intToEnum(int i) {
        // Returns null for an id that no constant carries.
        return map.get(i);
    }

    public static boolean contains(int i) {
        return map.containsKey(i);
    }

    public static final Parcelable.Creator<VRInputId> CREATOR = new Parcelable.Creator<VRInputId>() {
        public VRInputId createFromParcel(Parcel in) {
            // Ordinal 12 decodes to Touchpad; values outside 0..14 throw
            // ArrayIndexOutOfBoundsException.
            return VRInputId.values()[in.readInt()];
        }

        public VRInputId[] newArray(int size) {
            return new VRInputId[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the ordinal, which the CREATOR above reads back by position.
        out.writeInt(this.ordinal());
    }
}
