package com.htc.vr.core;

import android.os.Bundle;
import android.os.ResultReceiver;

// Started per client; its frames are read from the shared-memory buffer it describes.
interface IVRHandTrackerManager {
    boolean start(IBinder client, in Bundle config, in ResultReceiver receiver);
    void stop(IBinder client);
    Bundle getLockFreeBuffer(IBinder client);
}
