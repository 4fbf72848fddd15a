// Stand-in for the native runtime's input side: keeps the objects native code calls back
// (ExtensionFunc, OnReceiveCoreEvent) and answers the connected devices.
package stubs;

import com.htc.vr.core.DeviceInformation;
import com.htc.vr.core.ExtensionFunc;
import com.htc.vr.core.OnReceiveCoreEvent;
import com.htc.vr.core.VRCoreApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public class ShadowInputRuntime {
    public static ExtensionFunc extensionFunc;
    public static OnReceiveCoreEvent coreEvent;
    public static DeviceInformation[] devices = new DeviceInformation[0];

    public static void reset() {
        extensionFunc = null;
        coreEvent = null;
        devices = new DeviceInformation[0];
    }

    @Implements(ExtensionFunc.class)
    public static class ShadowExtensionFunc {
        @RealObject
        private ExtensionFunc realObject;

        @Implementation
        protected long nativeCreate() {
            extensionFunc = realObject;
            return 1;
        }
    }

    @Implements(OnReceiveCoreEvent.class)
    public static class ShadowOnReceiveCoreEvent {
        @RealObject
        private OnReceiveCoreEvent realObject;

        @Implementation
        protected long nativeInit() {
            coreEvent = realObject;
            return 1;
        }
    }

    @Implements(VRCoreApi.class)
    public static class ShadowVRCoreApi {
        @Implementation
        protected static DeviceInformation[] nativeGetDevices() {
            return devices;
        }
    }
}
