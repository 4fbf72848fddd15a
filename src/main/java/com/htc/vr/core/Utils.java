/*
 * Bit helpers for 32-bit int masks, all built on getValueBoolean.
 */
package com.htc.vr.core;

/**
 * This class is utils.
 */
public class Utils {

    /**
     * Writes bit 0 first, with a space before each group of four; for example, 5 gives " 1010 0000
     * 0000 …".
     */
    public static String getBitmaskString(int bitmask) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++)
        {
            if (i % 4 == 0)
                sb.append(" ");
            if (getValueBoolean(bitmask, i))
                sb.append("1");
            else
                sb.append("0");
        }
        return sb.toString();
    }

    public static int getBitmaskCount(int bitmask) {
        int counter = 0;
        for (int i = 0; i < 32; i++)
        {
            if (getValueBoolean(bitmask, i))
                counter++;
        }
        return counter;
    }

    public static boolean getValueBoolean(int value, int index) {
        // Index 31 also works because both sides use the same sign bit; Java masks shift counts to
        // 0–31.
        return ((value & (1 << index)) == (1 << index));
    }

    public static int getValueInt(int value, int index) {
        // Returns 1 when the bit is set and 0 otherwise.
        return ((value & (1 << index)) != (1 << index)) ? 0 : 1;
    }

}
