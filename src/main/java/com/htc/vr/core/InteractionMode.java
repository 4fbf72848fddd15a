package com.htc.vr.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to setup Interaction Mode
 */
public enum InteractionMode implements Parcelable {
    /**
     * System default interaction mode.
     */
    InteractionMode_SystemDefult(1),
    /**
     * Gaze only interaction mode.
     */
    InteractionMode_Gaze(2),
    /**
     * Controller interaction mode.
     */
    InteractionMode_Controller(3),
    /**
     * The wire form below is the ordinal, not the mode value, so adding or reordering constants
     * changes what existing parcels decode to.
     */
    ;

    private final int mode;

    /**
     * Filled by the static block below, which runs after all constants exist; lookups by mode
     * value go through this map.
     */
    private static Map<Integer, InteractionMode> map = new HashMap<Integer, InteractionMode>();

    InteractionMode(int m) {
        mode = m;
    }

    /**
     * enum to int
     * @return int value of InteractionMode
     */
    public int getValue() {
        return mode;
    }

    static {
        for (InteractionMode em : InteractionMode.values()) {
            map.put(em.mode, em);
        }
    }

    /**
     * int to enum
     * @param m int value of InteractionMode
     * @return enum of InteractionMode
     */
    public static InteractionMode intToEnum(int m) {
        // Returns null for an int that is not a defined mode, for example 0 or 4.
        return map.get(m);
    }

    /**
     * Check this int value of interaction mode or not
     * @param m int value of InteractionMode
     * @return true if exist
     */
    public static boolean contains(int m) {
        return map.containsKey(m);
    }

    //Make Parcelable

    /**
     * Creator for this class
     */
    public static final Parcelable.Creator<InteractionMode> CREATOR
            = new Parcelable.Creator<InteractionMode>() {
        public InteractionMode createFromParcel(Parcel in) {
            // Reads an ordinal, not the mode value: a stored 0 gives InteractionMode_SystemDefult
            // although its mode is 1. An out-of-range int throws ArrayIndexOutOfBoundsException.
            return InteractionMode.values()[in.readInt()];
        }

        public InteractionMode[] newArray(int size) {
            return new InteractionMode[size];
        }
    };

    /**
     * Describe this object
     * @return integer to describe this object instance
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Write this object to a parcel object
     * @param out Parcel object what does this object write to
     * @param flags used to specify the additional options
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must stay paired with createFromParcel, which indexes values() by this ordinal.
        out.writeInt(this.ordinal());
    }

}
