/*
 * Connects the native runtime to a pluggable IInputMapper by relaying calls in both directions.
 * Native calls init, setInputRequest and quit, and device attach, detach and update callbacks and
 * core events are all forwarded to the plugin. The plugin reports back through onChange, which
 * flattens its mapping table and hands it to native through nativeSet. mNativeApi exists only
 * between init and quit, and onEvent relies on it for event 108.
 */
package com.htc.vr.core;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import com.htc.vr.core.plugin.IInputMapper;

import java.util.HashMap;

/**
 * Used to setup controller traits data
 */
public class InputMapper implements InputMapperInterface, ExtensionFunc.Callback, OnReceiveCoreEvent.Listener, IInputMapper.Listener {
    static final String TAG = "InputDevMapping";

    static {
        // Runs once when the class loads, so the library behind nativeSet and nativeClear is
        // present before either is called.
        System.loadLibrary("wvr_runtime");
    }

    /**
     * Created in init and set back to null in quit.
     */
    VRCoreApi mNativeApi;
    OnReceiveCoreEvent mReceive;
    final IInputMapper mMapping;
    final Context mOwner;

    ExtensionFunc mExtensionFunc;

    public InputMapper(Context context, IInputMapper inputMapper, IBinder token) {
        mOwner = context;
        mExtensionFunc = new ExtensionFunc(context, this);
        mMapping = inputMapper;
        // The plugin gets this object as its listener, so every table it computes comes back
        // through onChange.
        mMapping.init(context, this, token);
    }

    @Override
    public void onDeviceAttach(DeviceInformation deviceInformation) {
        mMapping.add(deviceInformation);
    }

    @Override
    public void onDeviceDeattach(DeviceInformation deviceInformation) {
        mMapping.remove(deviceInformation);
        // The plugin drops the device first, then native clears the mapping it holds for that
        // device type.
        nativeClear(deviceInformation.getType());
    }

    @Override
    public void onDeviceUpdate(DeviceInformation deviceInformation) {
        // An update is handled as a remove followed by an add, so the plugin rebuilds the device's
        // entry from the new information.
        mMapping.remove(deviceInformation);
        mMapping.add(deviceInformation);
    }

    @Override
    public void onEvent(int event) {
        Log.d(TAG, "onEvent(" + event + ")");
        // 108: device configuration changed
        if (event == 108)
        {
            // Asks for the full current device list so the plugin can work out which device types
            // changed.
            DeviceInformation[] devices = mNativeApi.getDevices();
            mMapping.onDeviceTypeChanged(devices);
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
        // From here on, core events reach onEvent.
        mReceive.registerEventListener(this);

        // Passes every device already connected to the plugin, so requests made later can be
        // mapped straight away.
        DeviceInformation[] devices = mNativeApi.getDevices();
        for (DeviceInformation dev : devices) {
            mMapping.add(dev);
        }

        return 0;
    }

    /**
     * Quit
     */
    @Override
    public synchronized void quit() {
        Log.d(TAG, "call by native WVR_Quit");
        // Drops both references; a later init creates new ones.
        mReceive = null;
        mNativeApi = null;
    }

    /**
     * Setup the input request.
     * @param type Device type requested.
     * @param inputs The inputs requested for the device.
     * @return true
     */
    @Override
    public boolean setInputRequest(int type, InputAttribute[] inputs) {
        Log.d(TAG, "call by native WVR_SetInputRequest");
        mMapping.setInputRequest(type, inputs);
        return true;
    }

    /**
     * Callback function, passes the mapping table to native
     * @param type device type
     * @param table mapping table
     */
    @Override
    public void onChange(int type, HashMap<InputAttribute, InputAttribute> table) {
        Log.d(TAG, "devType: " + type + ", table size: " + table.size());

        // Each row holds one key/value pair, so a table of 3 entries becomes a 3x2 array; the row
        // order is the HashMap's iteration order.
        InputAttribute[][] attrs = new InputAttribute[table.size()][2];
        int i = 0;
        for (InputAttribute k : table.keySet()) {
            attrs[i][0] = k;
            attrs[i][1] = table.get(k);
            i++;
        }
        nativeSet(type, attrs);
    }

    static native void nativeSet(int _type, InputAttribute[][] attrs);

    static native void nativeClear(int _type);
}
