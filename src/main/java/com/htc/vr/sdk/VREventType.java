/*
 * Pairs each runtime event constant with its VRTypes event code. A static map built when the class
 * loads turns codes back into constants for intToEnum and contains. Parcels carry the ordinal
 * rather than the code, so the sending and receiving sides need the same constants in the same
 * order. getNewEventType maps legacy codes before they are looked up.
 */
package com.htc.vr.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.vr.sdk.overlay.VRTypes;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime event types sent to the overlay service, with the values of VRTypes.WVR_EventType_*.
 * Parcelled by ordinal, as InteractionMode is.
 */
public enum VREventType implements Parcelable {
    Quit(VRTypes.WVR_EventType_Quit),
    SystemInteractionModeChanged(VRTypes.WVR_EventType_SystemInteractionModeChanged),
    SystemGazeTriggerTypeChanged(VRTypes.WVR_EventType_SystemGazeTriggerTypeChanged),
    TrackingModeChanged(VRTypes.WVR_EventType_TrackingModeChanged),
    DeviceConnected(VRTypes.WVR_EventType_DeviceConnected),
    DeviceDisconnected(VRTypes.WVR_EventType_DeviceDisconnected),
    DeviceStatusUpdate(VRTypes.WVR_EventType_DeviceStatusUpdate),
    DeviceSuspend(VRTypes.WVR_EventType_DeviceSuspend),
    DeviceResume(VRTypes.WVR_EventType_DeviceResume),
    IpdChanged(VRTypes.WVR_EventType_IpdChanged),
    DeviceRoleChanged(VRTypes.WVR_EventType_DeviceRoleChanged),
    BatteryStatusUpdate(VRTypes.WVR_EventType_BatteryStatusUpdate),
    ChargeStatusUpdate(VRTypes.WVR_EventType_ChargeStatusUpdate),
    DeviceErrorStatusUpdate(VRTypes.WVR_EventType_DeviceErrorStatusUpdate),
    BatteryTemperatureStatusUpdate(VRTypes.WVR_EventType_BatteryTemperatureStatusUpdate),
    RecenterSuccess(VRTypes.WVR_EventType_RecenterSuccess),
    RecenterFail(VRTypes.WVR_EventType_RecenterFail),
    RecenterSuccess3DoF(VRTypes.WVR_EventType_RecenterSuccess3DoF),
    RecenterFail3DoF(VRTypes.WVR_EventType_RecenterFail3DoF),
    ButtonPressed(VRTypes.WVR_EventType_ButtonPressed),
    ButtonUnpressed(VRTypes.WVR_EventType_ButtonUnpressed),
    TouchTapped(VRTypes.WVR_EventType_TouchTapped),
    TouchUntapped(VRTypes.WVR_EventType_TouchUntapped),
    LeftToRightSwipe(VRTypes.WVR_EventType_LeftToRightSwipe),
    RightToLeftSwipe(VRTypes.WVR_EventType_RightToLeftSwipe),
    DownToUpSwipe(VRTypes.WVR_EventType_DownToUpSwipe),
    UpToDownSwipe(VRTypes.WVR_EventType_UpToDownSwipe);

    private final int type;
    /**
     * Filled by the static block below, which runs after every constant has been built.
     */
    private static final Map<Integer, VREventType> map = new HashMap<Integer, VREventType>();

    static {
        for (VREventType e : values()) {
            // If two constants ever share a code, the later one replaces the earlier in the map.
            map.put(e.type, e);
        }
    }

    VREventType(int t) {
        type = t;
    }

    /** Maps an old event code to the current one; current codes are returned as they are. */
    public static int getNewEventType(int oldEventType) {
        return VRTypes.getNewEventType(oldEventType);
    }

    public static VREventType intToEnum(int t) {
        // Returns null for a code that no constant carries; contains tells these cases apart
        // beforehand.
        return map.get(t);
    }

    public static boolean contains(int t) {
        return map.containsKey(t);
    }

    public static final Parcelable.Creator<VREventType> CREATOR = new Parcelable.Creator<VREventType>() {
        public VREventType createFromParcel(Parcel in) {
            // Reads an ordinal, not a VRTypes code. For example, 0 gives Quit and 2 gives
            // SystemGazeTriggerTypeChanged, while a value outside 0..26 throws
            // ArrayIndexOutOfBoundsException.
            return VREventType.values()[in.readInt()];
        }

        public VREventType[] newArray(int size) {
            return new VREventType[size];
        }
    };

    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Because the ordinal is written, inserting or reordering constants changes what an older
        // reader decodes.
        out.writeInt(this.ordinal());
    }
}
