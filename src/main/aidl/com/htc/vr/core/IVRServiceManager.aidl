package com.htc.vr.core;

// Hands out the runtime's component services by interface name.
interface IVRServiceManager {
    IBinder acquireService(String interfaceName);
    void releaseService(IBinder binder);
}
