package com.htc.vr.sdk.pluginkit;

import android.os.ParcelFileDescriptor;

// A device plugin service: gives native code a socket to the device server.
interface IVRDeviceConnector {
    ParcelFileDescriptor makeSocketConnection();
}
