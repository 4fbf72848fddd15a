/*
 * Lists gaze trigger types with integer codes 1 to 3, looks them up by code, and parcels them by
 * ordinal.
 */
package com.htc.vr.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public enum GazeTriggerType implements Parcelable  {
    GazeTriggerType_Timeout(1),
    GazeTriggerType_Button(2),
    GazeTriggerType_TimeoutButton(3);

    private final int type;

    /**
     * Filled once from values() in the static block. intToEnum returns null for codes outside it,
     * such as 0 or 4, so callers can test with contains first.
     */
    private static Map<Integer, GazeTriggerType> map = new HashMap<Integer, GazeTriggerType>();

    static {
        for (GazeTriggerType legEnum : GazeTriggerType.values()) {
            map.put(legEnum.type, legEnum);
        }
    }

    private GazeTriggerType(final int leg) {
        type = leg;
    }

    public int getValue() { return type; }

    public static GazeTriggerType intToEnum(int id) {
        return map.get(id);
    }

    public static boolean contains(int id) {
        return map.containsKey(id);
    }

    public static final Parcelable.Creator<GazeTriggerType> CREATOR = new Parcelable.Creator<GazeTriggerType>() {
        @Override
        public GazeTriggerType createFromParcel(Parcel in) {
            // Reads the ordinal, not the code: GazeTriggerType_Button has code 2 but travels as 1,
            // and an int outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            return values()[in.readInt()];
        }

        @Override
        public GazeTriggerType[] newArray(int size) {
            return new GazeTriggerType[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }
}
