// Stand-in for the OEM service (package vive.wave.vr.oem), whose binder the runtime hands to the
// client: keeps the registered client, asks it for screenshots and screen records, receives the
// screenshots. It calls from the OEM package, which is installed as a system app.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.RemoteException;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import vive.wave.vr.oem.lib.IVRCustomizedOEMClient_api1;
import vive.wave.vr.oem.lib.IVRCustomizedOEMService_api1;

public class OEMServiceStandIn extends IVRCustomizedOEMService_api1.Stub {
    public static final String OEM_PACKAGE = "vive.wave.vr.oem";
    private static final Object NO_BITMAP = new Object();

    /** Every registration call, in order. */
    public final List<String> calls = new ArrayList<>();
    public IVRCustomizedOEMClient_api1 client;
    private final LinkedBlockingQueue<Object> mScreenshots = new LinkedBlockingQueue<>();

    public OEMServiceStandIn() {
        PackageInfo oem = new PackageInfo();
        oem.packageName = OEM_PACKAGE;
        oem.applicationInfo = new ApplicationInfo();
        oem.applicationInfo.packageName = OEM_PACKAGE;
        oem.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(oem);
        shadowOf(pm).setNameForUid(Binder.getCallingUid(), OEM_PACKAGE);
    }

    private synchronized void call(String call) {
        calls.add(call);
    }

    @Override
    public void registerClient(IVRCustomizedOEMClient_api1 client) {
        call("registerClient");
        this.client = client;
    }

    @Override
    public void registerClientLocked(IVRCustomizedOEMClient_api1 client) {
        call("registerClientLocked");
        this.client = client;
    }

    @Override
    public void unregisterClient() {
        call("unregisterClient");
        client = null;
    }

    @Override
    public void unregisterClientLocked(IVRCustomizedOEMClient_api1 client) {
        call("unregisterClientLocked");
        this.client = null;
    }

    @Override
    public void setScreenshotBitmap(Bitmap bitmap) {
        mScreenshots.add(bitmap != null ? bitmap : NO_BITMAP);
    }

    /** Asks the client for a screenshot and waits for its answer: the bitmap, or null. */
    public Bitmap screenshot(int type, long timeoutMillis) throws RemoteException, InterruptedException {
        client.screenshot(type);
        Object answer = mScreenshots.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        if (answer == null) {
            throw new AssertionError("no screenshot answer");
        }
        return answer == NO_BITMAP ? null : (Bitmap) answer;
    }

    public boolean startScreenRecord(Surface surface, int type) throws RemoteException {
        return client.startScreenRecord(surface, type);
    }

    public boolean stopScreenRecord() throws RemoteException {
        return client.stopScreenRecord();
    }
}
