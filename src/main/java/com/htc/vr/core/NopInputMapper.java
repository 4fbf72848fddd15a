/*
 * Implements the same native-facing interface without a plugin, keeping its own per-type state.
 * mSetupMap holds the requested inputs, mDevicesCap a copy of each attached device's information
 * and mDevices the last computed table. Whenever a type has both a request and device information,
 * loadLocked builds its table with DefaultMapping and pushes it to native through onChange.
 * Requests and attaches may come in either order, because setInputRequest and add each start
 * loading once the other half is present. On event 108, onDeviceTypeChanged moves requests between
 * the two hand types when controllers swap roles.
 */
package com.htc.vr.core;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import com.htc.vr.sdk.VRAndroidContext;

import java.util.HashMap;

/**
 * Used to setup controller traits data
 */
public class NopInputMapper implements InputMapperInterface, ExtensionFunc.Callback, OnReceiveCoreEvent.Listener {
    static final String TAG = "InputDevMapping";

    static {
        System.loadLibrary("wvr_runtime");
    }

    /**
     * Set in init and set back to null in quit; onEvent copies it into a local and returns when it
     * is null.
     */
    VRCoreApi mNativeApi;
    OnReceiveCoreEvent mReceive;
    final Context mOwner;

    ExtensionFunc mExtensionFunc;

    public NopInputMapper(Context context, VRAndroidContext mCtrl, IBinder token) {
        mOwner = context;
        mExtensionFunc = new ExtensionFunc(context, this);
    }

    @Override
    public void onDeviceAttach(DeviceInformation deviceInformation) {
        add(deviceInformation);
    }

    @Override
    public void onDeviceDeattach(DeviceInformation deviceInformation) {
        remove(deviceInformation);
        // remove has already pushed an empty table for the type; nativeClear then clears that type
        // on the native side.
        InputMapper.nativeClear(deviceInformation.getType());
    }

    @Override
    public void onDeviceUpdate(DeviceInformation deviceInformation) {
        // Pushes an empty table first, then stores the new information and reloads if a request
        // exists for the type.
        remove(deviceInformation);
        add(deviceInformation);
    }

    @Override
    public void onEvent(int event) {
        VRCoreApi api = mNativeApi;
        if (api == null) return;
        DeviceInformation[] devices = api.getDevices();
        // 108: device configuration changed
        if (event == 108) {
            onDeviceTypeChanged(devices);
        }
    }

    /**
     * Device type keys for the two hand slots whose requests follow their controllers.
     */
    private static final int DEVICE_RIGHT = 2;
    private static final int DEVICE_LEFT = 3;

    /**
     * Builds a type-to-device map from the new list, where a later device of the same type
     * replaces an earlier one. It then compares this map with mDevicesCap and handles three cases:
     * both hands present before and after with new ids, one controller moving from left to right,
     * and one moving from right to left. Anything else is only logged and leaves the state
     * unchanged.
     */
    public synchronized void onDeviceTypeChanged(DeviceInformation[] devices) {
        final String version = BuildConfig.VERSION_NAME;
        Log.d(TAG, "onDeviceTypeChanged devices count: " + devices.length + " version: " + version);
        HashMap<Integer, DeviceInformation> newDevInfo = new HashMap<Integer, DeviceInformation>();
        for (DeviceInformation dev : devices) {
            newDevInfo.put(dev.getType(), dev);
            Log.d(TAG, "    " + dev);
        }

        if (newDevInfo.containsKey(DEVICE_RIGHT) && newDevInfo.containsKey(DEVICE_LEFT)) {
            if (mDevicesCap.containsKey(DEVICE_RIGHT) && mDevicesCap.containsKey(DEVICE_LEFT)) {
                // Both ids must differ from the stored ones. For example, stored right 5 and left
                // 6 against new right 6 and left 5 gives a swap.
                if (newDevInfo.get(DEVICE_RIGHT).getId() != mDevicesCap.get(DEVICE_RIGHT).getId() && newDevInfo.get(DEVICE_LEFT).getId() != mDevicesCap.get(DEVICE_LEFT).getId()) {
                    Log.d(TAG, "2 hand exchange");
                    if (mSetupMap.containsKey(DEVICE_RIGHT) && mSetupMap.containsKey(DEVICE_LEFT)) {
                        // Swaps the two requests, replaces both stored entries with the new device
                        // information and reloads both, so native gets fresh tables.
                        InputAttribute[] tmp = mSetupMap.get(DEVICE_RIGHT);
                        mSetupMap.put(DEVICE_RIGHT, mSetupMap.get(DEVICE_LEFT));
                        mSetupMap.put(DEVICE_LEFT, tmp);
                        mDevicesCap.put(DEVICE_RIGHT, newDevInfo.get(DEVICE_RIGHT));
                        mDevicesCap.put(DEVICE_LEFT, newDevInfo.get(DEVICE_LEFT));
                        loadLocked(DEVICE_RIGHT);
                        loadLocked(DEVICE_LEFT);
                    } else if (mSetupMap.containsKey(DEVICE_RIGHT)) {
                        Log.d(TAG, "2 hand exchange but only right to left hand");
                        // Only the right hand had a request, so it moves to the left slot; the
                        // right slot keeps only the still attached controller's capability.
                        mSetupMap.put(DEVICE_LEFT, mSetupMap.get(DEVICE_RIGHT));
                        mDevicesCap.put(DEVICE_LEFT, mDevicesCap.get(DEVICE_RIGHT));
                        mSetupMap.remove(DEVICE_RIGHT);
                        mDevices.remove(DEVICE_RIGHT);
                        // The right request was removed just before, so add only records the new
                        // right device and does not load a table for it.
                        add(newDevInfo.get(DEVICE_RIGHT));
                        loadLocked(DEVICE_LEFT);
                    } else if (mSetupMap.containsKey(DEVICE_LEFT)) {
                        Log.d(TAG, "2 hand exchange but only left to right hand");
                        // Mirror of the branch above: the left request moves to the right slot,
                        // and the new left device is only recorded.
                        mSetupMap.put(DEVICE_RIGHT, mSetupMap.get(DEVICE_LEFT));
                        mDevicesCap.put(DEVICE_RIGHT, mDevicesCap.get(DEVICE_LEFT));
                        mSetupMap.remove(DEVICE_LEFT);
                        mDevices.remove(DEVICE_LEFT);
                        add(newDevInfo.get(DEVICE_LEFT));
                        loadLocked(DEVICE_RIGHT);
                    } else {
                        // Neither hand had a request, so there is nothing to move.
                        Log.d(TAG, "not call WVR_SetInputRequest skip left to right hand");
                    }
                } else {
                    // At least one hand kept its id, so this is not treated as a swap; the state
                    // is logged and not changed.
                    Log.e(TAG, "Unknow error");
                    Log.e(TAG, "NEW DeviceInformation: ");
                    for (DeviceInformation dev : newDevInfo.values()) {
                        Log.e(TAG, "    " + dev);
                    }

                    Log.e(TAG, "ORIGIN DeviceInformation: ");
                    for (DeviceInformation dev : mDevicesCap.values()) {
                        Log.e(TAG, "    " + dev);
                    }
                }
            } else {
                // Both hands are present now, but one was not known before; this is only logged.
                Log.e(TAG, "Unknow error");
                Log.e(TAG, "NEW DeviceInformation: ");
                for (DeviceInformation dev : newDevInfo.values()) {
                    Log.e(TAG, "    " + dev);
                }

                Log.e(TAG, "ORIGIN DeviceInformation: ");
                for (DeviceInformation dev : mDevicesCap.values()) {
                    Log.e(TAG, "    " + dev);
                }
            }
        } else if (newDevInfo.containsKey(DEVICE_RIGHT) && mDevicesCap.containsKey(DEVICE_LEFT) && !newDevInfo.containsKey(DEVICE_LEFT) && !mDevicesCap.containsKey(DEVICE_RIGHT) && newDevInfo.get(DEVICE_RIGHT).getId() == mDevicesCap.get(DEVICE_LEFT).getId()) {
            if (mSetupMap.containsKey(DEVICE_LEFT)) {
                Log.d(TAG, "left to right hand");
                mSetupMap.put(DEVICE_RIGHT, mSetupMap.get(DEVICE_LEFT));
                mDevicesCap.put(DEVICE_RIGHT, mDevicesCap.get(DEVICE_LEFT));
                mSetupMap.remove(DEVICE_LEFT);
                // No left device remains, so its stored information and table are dropped along
                // with its request.
                mDevicesCap.remove(DEVICE_LEFT);
                mDevices.remove(DEVICE_LEFT);
                loadLocked(DEVICE_RIGHT);
            } else {
                Log.d(TAG, "not call WVR_SetInputRequest skip 2 hand exchange");
            }
        } else if (newDevInfo.containsKey(DEVICE_LEFT) && mDevicesCap.containsKey(DEVICE_RIGHT) && !newDevInfo.containsKey(DEVICE_RIGHT) && !mDevicesCap.containsKey(DEVICE_LEFT) && newDevInfo.get(DEVICE_LEFT).getId() == mDevicesCap.get(DEVICE_RIGHT).getId()) {
            if (mSetupMap.containsKey(DEVICE_RIGHT)) {
                Log.d(TAG, "right to left hand");
                mSetupMap.put(DEVICE_LEFT, mSetupMap.get(DEVICE_RIGHT));
                mDevicesCap.put(DEVICE_LEFT, mDevicesCap.get(DEVICE_RIGHT));
                mSetupMap.remove(DEVICE_RIGHT);
                mDevicesCap.remove(DEVICE_RIGHT);
                mDevices.remove(DEVICE_RIGHT);
                loadLocked(DEVICE_LEFT);
            } else {
                Log.d(TAG, "not call WVR_SetInputRequest skip right to left hand");
            }
        } else {
            Log.e(TAG, "Unknow error");
            Log.e(TAG, "NEW DeviceInformation: ");
            for (DeviceInformation dev : newDevInfo.values()) {
                Log.e(TAG, "    " + dev);
            }

            Log.e(TAG, "ORIGIN DeviceInformation: ");
            for (DeviceInformation dev : mDevicesCap.values()) {
                Log.e(TAG, "    " + dev);
            }
        }
    }

    /**
     * Initialize
     * @param eventFlags event flags passed by native
     * @return 0
     */
    @Override
    public synchronized int init(int eventFlags) {
        Log.d(TAG, "call by native WVR_Init");
        mNativeApi = new VRCoreApi();
        mReceive = new OnReceiveCoreEvent();
        mReceive.registerEventListener(this);

        DeviceInformation[] devices = mNativeApi.getDevices();
        for (DeviceInformation dev : devices) {
            // Each device goes through add, so any request stored before init is mapped straight
            // away.
            add(dev);
        }

        return 0;
    }

    /**
     * Quit
     */
    @Override
    public synchronized void quit() {
        Log.d(TAG, "call by native WVR_Quit");
        mReceive = null;
        mNativeApi = null;
    }

    /**
     * Setup the input request.
     * @param type Device type requested.
     * @param inputs The inputs requested for the device.
     * @return true if completed, false if inputs is null
     */
    @Override
    public boolean setInputRequest(int type, InputAttribute[] inputs) {
        Log.d(TAG, "call by native WVR_SetInputRequest");

        // A null request is rejected before anything is stored; an empty array is accepted.
        if (inputs == null) return false;

        Log.d(TAG, "device type: " + type + " array size: " + inputs.length);
        synchronized (this) {
            // A shallow copy: later changes to the caller's array do not affect the stored
            // request, but the InputAttribute elements are shared.
            mSetupMap.put(type, inputs.clone());
            // If the device is not attached yet, the request waits in mSetupMap until add loads
            // it.
            if (mDevicesCap.containsKey(type)) {
                loadLocked(type);
            }
        }
        return true;
    }

    /**
     * Callback function, passes the mapping table to native
     * @param type device type
     * @param table mapping table
     */
    public void onChange(int type, HashMap<InputAttribute, InputAttribute> table) {
        Log.d(TAG, "type: " + type + ", " + table.size());

        // Flattens the table into [key, value] rows in HashMap iteration order before handing it
        // to native.
        InputAttribute[][] attrs = new InputAttribute[table.size()][2];
        int i = 0;
        for (InputAttribute k : table.keySet()) {
            attrs[i][0] = k;
            attrs[i][1] = table.get(k);
            i++;
        }
        InputMapper.nativeSet(type, attrs);
    }

    /**
     * Produces the raw table for a device and its request, keyed by input number.
     */
    private DefaultMapping mApi = new DefaultMapping();
    /**
     * Writes the axis entries through info.getAxisType() before a copy is stored under the device
     * type, replacing any earlier device of that type.
     */
    public synchronized void add(DeviceInformation info) {
        // analog input 16 gets axis type 1, analog input 17 gets axis type 2
        if (Utils.getValueBoolean(info.getAnalog(), 16)) {
            info.getAxisType().put(16, 1);
        }
        if (Utils.getValueBoolean(info.getAnalog(), 17)) {
            info.getAxisType().put(17, 2);
        }

        Log.d(TAG, "id = " + info.getId() + ", type = " + info.getType());
        mDevicesCap.put(info.getType(), new DeviceInformation(info));
        if (mSetupMap.containsKey(info.getType())) {
            this.loadLocked(info.getType());
        }
    }

    /**
     * Copies of the attached devices' information, keyed by device type.
     */
    HashMap<Integer, DeviceInformation> mDevicesCap = new HashMap<Integer, DeviceInformation>();

    /**
     * The last table pushed to native for each device type.
     */
    HashMap<Integer, HashMap<InputAttribute, InputAttribute>> mDevices = new HashMap<Integer, HashMap<InputAttribute, InputAttribute>>();
    /**
     * The requested inputs for each type; they are kept when the device detaches, so a re-attach
     * reloads them.
     */
    HashMap<Integer, InputAttribute[]> mSetupMap = new HashMap<Integer, InputAttribute[]>();

    /**
     * Callers hold the lock and have checked that a request exists for the type; the device's
     * stored information is read for each key in the table.
     */
    private void loadLocked(int type) {
        Log.d(TAG, "NopMapperPlugin rule: " + this.mApi.getClass().getName() + " version: " + BuildConfig.VERSION_NAME);
        HashMap<Integer, InputAttribute> table = this.mApi.setup(this.mDevicesCap.get(type), this.mSetupMap.get(type));
        HashMap<InputAttribute, InputAttribute> final_table = new HashMap<InputAttribute, InputAttribute>();
        DeviceInformation dev = this.mDevicesCap.get(type);

        for (Integer t : table.keySet()) {
            // The raw input number becomes a key carrying the device's capability for it and its
            // axis type, which is 0 when none is recorded.
            InputAttribute tmp_key = new InputAttribute(t, dev.getCapability(t), dev.getAxisType().containsKey(t) ? dev.getAxisType().get(t) : 0);
            final_table.put(tmp_key, table.get(t));
        }
        // The table is cached before it is sent, so mDevices always matches the last table pushed
        // for the type.
        this.mDevices.put(type, final_table);
        this.onChange(type, final_table);
    }

    public synchronized void remove(DeviceInformation info) {
        Log.d(TAG, "id = " + info.getId() + ", type = " + info.getType());
        HashMap<InputAttribute, InputAttribute> value = new HashMap<InputAttribute, InputAttribute>();
        // Pushes an empty table first so native drops the mapping, then forgets the device; its
        // request stays in mSetupMap.
        this.onChange(info.getType(), value);
        this.mDevicesCap.remove(info.getType());
        this.mDevices.remove(info.getType());
    }

}
