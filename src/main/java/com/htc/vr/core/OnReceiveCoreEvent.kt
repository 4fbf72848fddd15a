/*
 * Relays device and core events to registered listeners, and holds a native handle for the life of
 * the object. The handle comes from nativeInit at construction and is passed to nativeQuit in
 * finalize. onDeviceEvent sends each code to every listener in the set, and createDeviceInfo
 * builds the DeviceInformation that is passed along.
 */
package com.htc.vr.core

import android.util.Log
import java.util.HashSet

class OnReceiveCoreEvent {

    interface Listener {
        fun onDeviceAttach(device: DeviceInformation)
        fun onDeviceDeattach(device: DeviceInformation)
        fun onDeviceUpdate(device: DeviceInformation)
        fun onEvent(event: Int)
    }

    private val mEventListener = HashSet<Listener>()
    private val ptr = nativeInit()

    private external fun nativeInit(): Long
    private external fun nativeQuit(ptr: Long)

    init {
        Log.i("", "ptr: $ptr")
    }

    protected fun finalize() {
        nativeQuit(ptr)
    }

    fun registerEventListener(listener: Listener) {
        mEventListener.add(listener)
    }

    fun unregisterEventListener(listener: Listener) {
        mEventListener.remove(listener)
    }

    private fun onDeviceEvent(event: Int, device: DeviceInformation) {
        // Codes 100, 101 and 102 go to the attach, detach and update callbacks, 108 goes to
        // onEvent, and any other code is dropped.
        when (event) {
            100 -> mEventListener.forEach { it.onDeviceAttach(device) }
            101 -> mEventListener.forEach { it.onDeviceDeattach(device) }
            102 -> mEventListener.forEach { it.onDeviceUpdate(device) }
            108 -> onReceiveCoreEvent(event)
        }
    }

    private fun createDeviceInfo(id: Int, role: Int, button: Int, touch: Int, analog: Int): DeviceInformation {
        return DeviceInformation(id, role, button, touch, analog)
    }

    private fun onReceiveCoreEvent(event: Int) {
        mEventListener.forEach { it.onEvent(event) }
    }

    private fun onReceiveCoreEvent(bytes: ByteArray) {
        Log.d("VRCORE", "byte size:${bytes.size}")
    }
}
