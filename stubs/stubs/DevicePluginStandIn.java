// Stand-in for a device plugin service (<package>/com.htc.vr.sdk.pluginkit.WVRPluginkitService):
// hands native code one end of a pipe to the device server and keeps the other end.
package stubs;

import android.os.ParcelFileDescriptor;

import com.htc.vr.sdk.pluginkit.IVRDeviceConnector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DevicePluginStandIn extends IVRDeviceConnector.Stub {
    public static final String SERVICE_CLASS = "com.htc.vr.sdk.pluginkit.WVRPluginkitService";
    /** The descriptors handed out, in order, and the server's ends of them. */
    public final List<Integer> handedOut = new ArrayList<>();
    public final List<ParcelFileDescriptor> serverEnds = new ArrayList<>();

    @Override
    public synchronized ParcelFileDescriptor makeSocketConnection() {
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            serverEnds.add(pipe[0]);
            handedOut.add(pipe[1].getFd());
            return pipe[1];
        } catch (IOException e) {
            return null;
        }
    }
}
