// Stand-in for the runtime's client service of package com.htc.vr.core.server (.VRClientService).
package stubs;

import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.IVRClient;
import com.htc.vr.core.IVRServiceManager;

public class VRClientServiceStandIn extends IVRClient.Stub {
    public IVRServiceManager serviceManager;

    @Override
    public IVRServiceManager getServiceManager() {
        return serviceManager;
    }

    @Override
    public IVRCameraManager getCameraManager() {
        return null;
    }
}
