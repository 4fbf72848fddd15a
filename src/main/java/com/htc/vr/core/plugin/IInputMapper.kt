/*
 * Contract for a plugin that maps input attributes. The host calls init first with a listener and
 * binder, then reports device changes, and the implementation pushes changed mapping tables back
 * through onChange.
 */
package com.htc.vr.core.plugin

import android.content.Context
import android.os.IBinder
import com.htc.vr.core.DeviceInformation
import com.htc.vr.core.InputAttribute
import java.util.HashMap

interface IInputMapper {
    interface Listener {
        fun onChange(type: Int, table: HashMap<InputAttribute, InputAttribute>)
    }

    fun init(context: Context, listener: Listener, binder: IBinder)
    fun onDeviceTypeChanged(devices: Array<DeviceInformation>)
    fun add(device: DeviceInformation)
    fun remove(device: DeviceInformation)
    /**
     * Returns whether the requested table for the given type was accepted.
     */
    fun setInputRequest(type: Int, table: Array<InputAttribute>): Boolean
}
