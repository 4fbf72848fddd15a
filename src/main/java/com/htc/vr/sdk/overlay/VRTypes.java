/*
 * Constants and conversions for controller input and system events. Input IDs (small ints such as
 * Touchpad 16) are mapped by getInputIdFlag to single bits of a separate flag mask (Touchpad to
 * 1<<4), and containInputIdFlag and getInputIdsFromFlags use that mapping to test and expand
 * masks. Event type codes pass through a static old-to-new table that getNewEventType consults,
 * returning unknown codes unchanged. All state is static and filled when the class loads.
 */
package com.htc.vr.sdk.overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VRTypes {
    private static final String TAG = "VRTypes";

    /**
     * WVR_InputId_System has no case in getInputIdFlag, so it maps to 0 and can never be found in
     * a flag mask.
     */
    public static final int WVR_InputId_System = 0;
    public static final int WVR_InputId_Menu = 1;
    public static final int WVR_InputId_Grip = 2;
    public static final  int WVR_InputId_DPad_Left = 3;
    public static final  int WVR_InputId_DPad_Up = 4;
    public static final  int WVR_InputId_DPad_Right = 5;
    public static final  int WVR_InputId_DPad_Down = 6;
    public static final  int WVR_InputId_Volume_Up = 7;
    public static final  int WVR_InputId_Volume_Down = 8;
    public static final  int WVR_InputId_Digital_Trigger = 9;
    public static final  int WVR_InputId_Touchpad = 16;
    public static final  int WVR_InputId_Trigger = 17;
    public static final  int WVR_InputId_Thumbstick = 18;
    public static final  int WVR_InputId_Enter = 15;
    public static final  int WVR_InputId_Back = 14;

    public static final  int WVR_InputId_Max = 32;

    /**
     * Flag bits differ from input IDs: Touchpad is ID 16 but bit 4 (value 16), Trigger ID 17 is
     * bit 5 (32), Enter ID 15 is bit 7 (128).
     */
    public static final  int TouchpadFlag = 1<<4;
    public static final  int DigitalTriggerFlag = 1<<6;
    public static final  int TriggerFlag =  1<<5;
    public static final  int ThumbstickFlag =  1<<8;
    public static final  int MenuFlag =  1;
    public static final  int GripFlag =  1<<1;
    public static final  int EnterFlag =  1<<7;
    public static final  int BackFlag =  1<<9;
    public static final  int VRInputId_Volume_UpFlag =  1<<2;
    public static final  int VRInputId_Volume_DownFlag =  1<<3;

    /**
     * 16 | 32 | 64 | 128 = 240: touchpad, trigger, digital trigger and enter.
     */
    public static final  int DefaultFlag =    TouchpadFlag | TriggerFlag | DigitalTriggerFlag | EnterFlag;
    /**
     * ORs all ten flag bits, 0 through 9, giving 1023.
     */
    public static final  int MaxFlag = DigitalTriggerFlag | TriggerFlag | TouchpadFlag | ThumbstickFlag |
            MenuFlag | GripFlag | EnterFlag | BackFlag | VRInputId_Volume_UpFlag | VRInputId_Volume_DownFlag ;

    /**
     * Event codes group by thousands: 1000s for system, 2000s for device, 3000s for button and
     * touch input.
     */
    public static final int WVR_EventType_Quit = 1000;                /**< ARG1 is reason.  */
    public static final int WVR_EventType_SystemInteractionModeChanged = 1001;
    public static final int WVR_EventType_SystemGazeTriggerTypeChanged = 1002;
    public static final int WVR_EventType_TrackingModeChanged = 1003;
    public static final int WVR_EventType_DeviceConnected = 2000;     /**< ARG0 is  \ref WVR_DeviceType. */
    public static final int WVR_EventType_DeviceDisconnected = 2001;  /**< ARG0 is  \ref WVR_DeviceType. */
    public static final int WVR_EventType_DeviceStatusUpdate = 2002;
    public static final int WVR_EventType_DeviceSuspend = 2003;

    public static final int WVR_EventType_DeviceResume = 2004;

    public static final int WVR_EventType_IpdChanged = 2005;                          /**< ARG0 is left ipd, ARG1 is right ipd. \ref WVREvent_Ipd_t */
    public static final int WVR_EventType_DeviceRoleChanged = 2006;                   /**< ARG0 is \ref WVR_DeviceType \n 0: Invalid, 1: HMD, 2: Right Controller, 3: Left Controller */
    public static final int WVR_EventType_BatteryStatusUpdate = 2007;                 /**< ARG0 is \ref WVR_Device. ARG1.x is battery quantity of mobile. */
    public static final int WVR_EventType_ChargeStatusUpdate = 2008;                  /**< ARG0 is \ref WVR_Device. ARG1.x is battery charge status. */
    public static final int WVR_EventType_DeviceErrorStatusUpdate = 2009;             /**< device error. ARG0 is \ref WVR_DeviceType. ARG1.x is device error status. */
    public static final int WVR_EventType_BatteryTemperatureStatusUpdate = 2010;   /**< ARG0 is \ref WVR_DeviceType. ARG1 is battery temperature status. */
    public static final int WVR_EventType_RecenterSuccess=2011;
    public static final int WVR_EventType_RecenterFail=2012;
    public static final int WVR_EventType_RecenterSuccess3DoF=2013;
    public static final int WVR_EventType_RecenterFail3DoF=2014;
    public static final int WVR_EventType_ButtonPressed = 3000;        /**< is \ref WVREvent_Button_t */
    public static final int WVR_EventType_ButtonUnpressed = 3001;      /**< is \ref WVREvent_Button_t */
    public static final int WVR_EventType_TouchTapped = 3002;          /**< is \ref WVREvent_Touch_t */
    public static final int WVR_EventType_TouchUntapped = 3003;        /**< is \ref WVREvent_Touch_t */
    public static final int WVR_EventType_LeftToRightSwipe = 3004;     /**< is \ref WVREvent_Touch_t */
    public static final int WVR_EventType_RightToLeftSwipe = 3005;     /**< is \ref WVREvent_Touch_t */
    public static final int WVR_EventType_DownToUpSwipe = 3006;        /**< is \ref WVREvent_Touch_t */
    public static final int WVR_EventType_UpToDownSwipe = 3007;        /**< is \ref WVREvent_Touch_t */
    /**
     * Keys are old event codes, values the current WVR_EventType codes; filled once in the static
     * block below and read only by getNewEventType.
     */
    private static Map<Integer,Integer> mNewEventType = new HashMap<>();
    static {
        // Old codes fall in three bands: 100s for device events, 200s for button and touch, 30000s
        // for battery, charge, error and swipe events.
        mNewEventType.put(100,WVR_EventType_DeviceConnected); //oldType, newType
        mNewEventType.put(101,WVR_EventType_DeviceDisconnected);
        mNewEventType.put(102,WVR_EventType_DeviceStatusUpdate);
        mNewEventType.put(105,WVR_EventType_IpdChanged);
        mNewEventType.put(106,WVR_EventType_DeviceSuspend);
        mNewEventType.put(107,WVR_EventType_DeviceResume);

        mNewEventType.put(200,WVR_EventType_ButtonPressed);
        mNewEventType.put(201,WVR_EventType_ButtonUnpressed);
        mNewEventType.put(202,WVR_EventType_TouchTapped);
        mNewEventType.put(203,WVR_EventType_TouchUntapped);

        mNewEventType.put(30004,WVR_EventType_BatteryStatusUpdate);
        mNewEventType.put(30005,WVR_EventType_ChargeStatusUpdate);
        mNewEventType.put(30006,WVR_EventType_DeviceErrorStatusUpdate);
        mNewEventType.put(30007,WVR_EventType_BatteryTemperatureStatusUpdate);

        mNewEventType.put(30014,WVR_EventType_LeftToRightSwipe);
        mNewEventType.put(30015,WVR_EventType_RightToLeftSwipe);
        mNewEventType.put(30016,WVR_EventType_DownToUpSwipe);
        mNewEventType.put(30017,WVR_EventType_UpToDownSwipe);
    }

    public static boolean containInputIdFlag(int inputIdFlags, int inputIdOrg){
        // The ID is translated to its bit first; an ID that maps to 0 (D-pad, System or unknown)
        // gives false for any mask.
        int inputId = getInputIdFlag(inputIdOrg);
        return (inputIdFlags & inputId) != 0;
    }

    /**
     * Returns an empty list for 0, and ignores bits above 9 since no ID maps to them. IDs are
     * visited in a fixed order that follows neither ID nor bit order, e.g. 240 gives [17? no]
     * Touchpad 16, Trigger 17, Digital_Trigger 9, Enter 15 in that order. D-pad and System IDs are
     * never returned because they have no bit.
     */
    public static List<Integer> getInputIdsFromFlags(int inputFlag) {
        List<Integer> ids = new ArrayList<>();
        // ordered.
        if (containInputIdFlag(inputFlag, VRTypes.WVR_InputId_Menu)) {
            ids.add(VRTypes.WVR_InputId_Menu);
        }

        if (containInputIdFlag(inputFlag, VRTypes.WVR_InputId_Grip)) {
            ids.add(VRTypes.WVR_InputId_Grip);
        }

        if (containInputIdFlag(inputFlag, VRTypes.WVR_InputId_Volume_Up)) {
            ids.add(VRTypes.WVR_InputId_Volume_Up);
        }

        if (containInputIdFlag(inputFlag, VRTypes.WVR_InputId_Volume_Down)) {
            ids.add(VRTypes.WVR_InputId_Volume_Down);
        }
        if (containInputIdFlag(inputFlag, VRTypes.WVR_InputId_Touchpad)) {
            ids.add(VRTypes.WVR_InputId_Touchpad);
        }

        if (containInputIdFlag(inputFlag, VRTypes.WVR_InputId_Trigger)) {
            ids.add(VRTypes.WVR_InputId_Trigger);
        }

        if (containInputIdFlag(inputFlag, VRTypes.WVR_InputId_Digital_Trigger)) {
            ids.add(VRTypes.WVR_InputId_Digital_Trigger);
        }

        if (containInputIdFlag(inputFlag, VRTypes.WVR_InputId_Enter)) {
            ids.add(VRTypes.WVR_InputId_Enter);
        }

        if (containInputIdFlag(inputFlag, VRTypes.WVR_InputId_Thumbstick)) {
            ids.add(VRTypes.WVR_InputId_Thumbstick);
        }

        if (containInputIdFlag(inputFlag, VRTypes.WVR_InputId_Back)) {
            ids.add(VRTypes.WVR_InputId_Back);
        }
        return ids;
    }

    public static int getNewEventType(int oldEventType) {
        // The containsKey guard matters because get returns null for a missing key, and unboxing
        // that null to int would throw NullPointerException. Example: 200 becomes 3000, while 3000
        // is not a key and comes back as 3000.
        return mNewEventType.containsKey(oldEventType) ? mNewEventType.get(oldEventType): oldEventType;
    }

    /**
     * Returns one bit for each mapped ID; D-pad IDs, System and any unknown value return 0.
     */
    public static int getInputIdFlag(int inputIdOrg){
        switch (inputIdOrg) {
            case WVR_InputId_Menu:
                return VRTypes.MenuFlag;
            case WVR_InputId_Grip:
                return VRTypes.GripFlag;
            case WVR_InputId_DPad_Left:
                return 0;
            case WVR_InputId_DPad_Up:
                return 0;
            case WVR_InputId_DPad_Right:
                return 0;
            case WVR_InputId_DPad_Down:
                return 0;
            case WVR_InputId_Volume_Up:
                return VRInputId_Volume_UpFlag;
            case WVR_InputId_Volume_Down:
                return VRInputId_Volume_DownFlag;
            case WVR_InputId_Digital_Trigger:
                return VRTypes.DigitalTriggerFlag;
            case WVR_InputId_Touchpad:
                return VRTypes.TouchpadFlag;
            case WVR_InputId_Trigger:
                return VRTypes.TriggerFlag;
            case WVR_InputId_Thumbstick:
                return VRTypes.ThumbstickFlag;
            case WVR_InputId_Enter:
                return VRTypes.EnterFlag;
            case WVR_InputId_Back:
                return VRTypes.BackFlag;
        }
        // Reached for IDs with no case, such as WVR_InputId_System (0) or an out-of-range value
        // like 32.
        return 0;
    }
}
