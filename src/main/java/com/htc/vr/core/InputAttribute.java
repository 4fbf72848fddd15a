package com.htc.vr.core;

/**
 * One input of a mapping request or table: an input id (0..31), its capability bits
 * (DefaultMapping.InputType) and its axis type (1 = 2-D).
 */
public class InputAttribute {
    private final int mId;
    private final int mCapability;
    private final int mAxisType;

    /**
     * All three values are fixed at construction and have no setters.
     */
    public InputAttribute(int id, int capability, int axisType) {
        mId = id;
        mCapability = capability;
        mAxisType = axisType;
    }

    public int getId() {
        return mId;
    }

    public int getCapability() {
        return mCapability;
    }

    public int getAxisType() {
        return mAxisType;
    }
}
