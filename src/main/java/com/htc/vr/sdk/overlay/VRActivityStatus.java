package com.htc.vr.sdk.overlay;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A class used to wrap all activity status.
 */
public enum VRActivityStatus implements Parcelable {
    /**
     *  on resume status,
     *  Set {@code VRActivityStatus} when the activity is on resume
     */
    ON_RESUME(0),
    /**
     *  on pause status,
     *  Set {@code VRActivityStatus} when the activity is on pause
     */
    ON_PAUSE(1),
    /**
     *  on destroyed status,
     *  Set {@code VRActivityStatus} when the activity is on destroyed
     */
    ON_DESTROYED(2),
    /**
     *  unknown status
     */
    ON_UNKNOWN(3);

    /**
     * The integer code used by getValue and intToEnumType; it is separate from the ordinal.
     */
    private final int statue;
    private static Map<Integer, VRActivityStatus> map = new HashMap<>();

    VRActivityStatus(int statue) {
        this.statue = statue;
    }

    /**
     * get status int value
     *
     * @return status value
     */
    public int getValue() {
        return statue;
    }

    /**
     * get status
     *
     * @param i status int value
     * @return status, or null if the value is unknown
     */
    public static VRActivityStatus intToEnumType(int i) {
        // Returns null for any code other than 0 through 3.
        VRActivityStatus activityStatus = map.get(i);
        return activityStatus;
    }

    static {
        VRActivityStatus[] values = VRActivityStatus.values();
        for (VRActivityStatus activityStatus : values)
            map.put(activityStatus.statue, activityStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the ordinal rather than the status code; the two match today only because the
        // codes equal the declaration order.
        parcel.writeInt(this.ordinal());
    }

    public static final Creator<VRActivityStatus> CREATOR = new Creator<VRActivityStatus>() {
        @Override
        public VRActivityStatus createFromParcel(Parcel parcel) {
            int tmp = parcel.readInt();
            // An out-of-range value throws ArrayIndexOutOfBoundsException instead of returning
            // null.
            return VRActivityStatus.values()[tmp];
        }

        @Override
        public VRActivityStatus[] newArray(int size) {
            return new VRActivityStatus[size];
        }
    };
}
