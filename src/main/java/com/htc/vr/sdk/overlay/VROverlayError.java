/*
 * Maps each overlay error to a fixed integer code and back, and sends it across a Parcel. The
 * static map is filled from values() when the enum loads, so intToEnumType looks up by code, while
 * the Parcel form uses the ordinal instead.
 */
package com.htc.vr.sdk.overlay;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public enum VROverlayError implements android.os.Parcelable {
    None(0),
    UnknownOverlay(10),
    OverlayUnavailable(11),
    InvalidParameter(20),
    RequestFailed(23),
    OnLowMemory(28),
    ServerBusy(29),
    DeadObjectException(30),
    RemoteException(31),
    InvalidView(32);
    private final int error;
    /**
     * Keyed by error code, so looking up a code with no constant, such as 12, returns null.
     */
    private static Map<Integer, VROverlayError> map = new HashMap<Integer, VROverlayError>();
    static {
        for (VROverlayError errorType : VROverlayError.values()) {
            map.put(errorType.error, errorType);
        }
    }

    private VROverlayError(final int error) {
        this.error = error;
    }

    public int getValue() {
        return error;
    }

    public boolean hasErrors() {
        // Every constant except None reports errors.
        return (error != None.getValue());
    }

    public static VROverlayError intToEnumType(int type) {
        return map.get(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the ordinal, not the code: InvalidView goes out as 9, not 32.
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<VROverlayError> CREATOR = new Parcelable.Creator<VROverlayError>() {
        @Override
        public VROverlayError createFromParcel(final Parcel source) {
            // An int outside 0 to 9 throws ArrayIndexOutOfBoundsException.
            return VROverlayError.values()[source.readInt()];
        }

        @Override
        public VROverlayError[] newArray(int size) {
            return new VROverlayError[size];
        }
    };
}
