package com.htc.vr.core;

// The VR runtime service: the API levels it serves and the binder of each.
interface IVRService {
    int getMinApiVersion();
    int getMaxApiVersion();
    IBinder getApi(int apiLevel);
}
