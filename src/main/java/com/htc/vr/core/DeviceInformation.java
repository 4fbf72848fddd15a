package com.htc.vr.core;

import java.util.HashMap;
import java.util.Map;

/**
 * A connected device as the runtime reports it: its id, its type (1 HMD, 2 right, 3 left
 * controller) and, per input id, the bits of the buttons, touches and analog inputs it has.
 */
public class DeviceInformation {
    private final int mId;
    private final int mType;
    private final int mButton;
    private final int mTouch;
    private final int mAnalog;
    private final Map<Integer, Integer> mAxisType = new HashMap<Integer, Integer>();

    public DeviceInformation(int id, int type, int button, int touch, int analog) {
        mId = id;
        mType = type;
        mButton = button;
        mTouch = touch;
        mAnalog = analog;
    }

    /**
     * The axis-type map is copied entry by entry into this object's own map, so later edits to
     * either map leave the other unchanged.
     */
    public DeviceInformation(DeviceInformation other) {
        this(other.mId, other.mType, other.mButton, other.mTouch, other.mAnalog);
        mAxisType.putAll(other.mAxisType);
    }

    public int getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public int getButton() {
        return mButton;
    }

    public int getTouch() {
        return mTouch;
    }

    public int getAnalog() {
        return mAnalog;
    }

    /**
     * The DefaultMapping.InputType bits of one input id: Button 1, Touch 2, Analog 4.
     */
    public int getCapability(int key) {
        // Example: an input in the button and analog masks but not in touch gives 1 | 4 = 5; an
        // input in none of them gives 0.
        int cap = 0;
        if (Utils.getValueBoolean(mButton, key)) cap |= DefaultMapping.InputType.Button;
        if (Utils.getValueBoolean(mTouch, key)) cap |= DefaultMapping.InputType.Touch;
        if (Utils.getValueBoolean(mAnalog, key)) cap |= DefaultMapping.InputType.Analog;
        return cap;
    }

    /**
     * Input id to axis type, filled by the input mapper.
     */
    public Map<Integer, Integer> getAxisType() {
        // Returns the live map, not a copy: writes through it change this object.
        return mAxisType;
    }

    @Override
    public String toString() {
        return "DeviceInformation{id=" + mId + ", type=" + mType
                + ", button=" + Utils.getBitmaskString(mButton)
                + ", touch=" + Utils.getBitmaskString(mTouch)
                + ", analog=" + Utils.getBitmaskString(mAnalog)
                + ", axisType=" + mAxisType + "}";
    }
}
