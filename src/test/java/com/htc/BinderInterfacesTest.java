/*
 * Checks the binder interfaces and the IME helper classes under Robolectric. The first test wraps
 * each Stub with remote(), so asInterface hands back a proxy and every argument and answer is
 * marshalled through a Parcel. The stubs and callbacks all append what they receive to one shared
 * list, and a final array comparison checks both the values and the order in which they arrived.
 * The second test checks that the IME manager service intent resolves only once the package
 * manager knows a matching service, then sends an IMEParameter out and back through a Parcel.
 */
package com.htc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;


import com.htc.packageinstallerforvr.permission.IPermission;
import com.htc.packageinstallerforvr.permission.IPermissionCallback;
import com.htc.packageinstallerforvr.permission.IUsbPermission;
import com.htc.packageinstallerforvr.permission.IUsbPermissionCallback;
import com.htc.vr.ime.server.IMEParameter;
import com.htc.vr.ime.server.IMEServiceSetting;
import com.htc.vrm.downloadservice.IDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BinderInterfacesTest {
    /** A binder of another process as the caller sees it: no local interface, every call goes through a Parcel. */
    private static IBinder remote(Binder stub) {
        // The anonymous Binder has no interface attached, so Stub.asInterface cannot return the
        // stub itself and builds a proxy. onTransact then passes the raw transaction code and both
        // Parcels to the real stub, which tests both how the proxy writes each argument and how
        // the stub reads it.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // The stub dispatches on the code and fills reply. Its boolean result, which tells
                // whether it handled the code, is passed straight back to the proxy.
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void proxyCallsReachTheStubAndReturnItsAnswer() throws RemoteException {
        // Every stub and callback appends here in call order. A call that never arrives, or
        // arrives twice, shifts every later entry, so the single assertion at the end catches it.
        List<Object> calls = new ArrayList<>();

        IDownloadService download = IDownloadService.Stub.asInterface(remote(new IDownloadService.Stub() {
            @Override public boolean checkRuntimeVersion(String version) { calls.add(version); return true; }
            // Joining the three strings checks that they arrive in argument order: "fw" + "1" +
            // "1.0" gives "fw11.0".
            @Override public boolean checkFirmware(String pkg, String ver, String full) { calls.add(pkg + ver + full); return false; }
        }));
        assertTrue(download.checkRuntimeVersion("3.1.94"));
        assertFalse(download.checkFirmware("fw", "1", "1.0"));

        // The callback travels through the proxy as a binder. The service side calls it through
        // whatever interface it receives, and each call lands in this object.
        IPermissionCallback.Stub callback = new IPermissionCallback.Stub() {
            @Override public void updatePermissionResult(String[] permissions, int[] grantResults) { calls.add(grantResults[0]); }
            @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { calls.add(requestCode); }
        };
        IPermission permission = IPermission.Stub.asInterface(remote(new IPermission.Stub() {
            @Override public void requestPermissionsWithPackage(String pkg, String[] perms, IPermissionCallback cb) throws RemoteException {
                // The number of requested permissions is sent back as the first grant result, so
                // the two-item request below adds 2 to calls.
                cb.updatePermissionResult(perms, new int[] {perms.length});
            }
            @Override public boolean isPermissionGranted(String pkg, String perm) { return perm.equals("CAMERA"); }
            @Override public boolean shouldGrantPermission(String pkg, String perm) { return false; }
            @Override public void requestPermissions(String pkg, String[] perms, int code, IPermissionCallback cb) throws RemoteException {
                cb.onRequestPermissionsResult(code, perms, new int[0]);
            }
        }));
        permission.requestPermissionsWithPackage("app", new String[] {"CAMERA", "MIC"}, callback);
        assertTrue(permission.isPermissionGranted("app", "CAMERA"));
        assertFalse(permission.shouldGrantPermission("app", "CAMERA"));
        // Request code 77 must survive the trip out and back through the callback, and it lands in
        // calls after the 2.
        permission.requestPermissions("app", new String[] {"CAMERA"}, 77, callback);

        // This callback needs no method bodies, because only its binder identity is checked.
        IUsbPermissionCallback.Stub usbCallback = new IUsbPermissionCallback.Stub() {};
        IUsbPermission usb = IUsbPermission.Stub.asInterface(remote(new IUsbPermission.Stub() {
            @Override public void requestUsbPermission(UsbDevice device, IUsbPermissionCallback cb) {
                calls.add(device);
                // The final assertion expects this binder to equal usbCallback, the object that
                // was passed in.
                calls.add(cb.asBinder());
            }
        }));
        // A null UsbDevice must arrive as null after crossing the Parcel; it is the null entry
        // expected in calls.
        usb.requestUsbPermission(null, usbCallback);

        assertArrayEquals(new Object[] {"3.1.94", "fw11.0", 2, 77, null, usbCallback}, calls.toArray());
    }

    @Test
    public void imeManagerServiceIsFoundAndItsParameterCrossesAParcel() {
        Context context = RuntimeEnvironment.getApplication();
        // No service is registered with the package manager yet, so the helper finds nothing and
        // returns null instead of an intent.
        assertNull(IMEServiceSetting.getManagerServiceIntent(context));

        ComponentName ime = new ComponentName("com.htc.vr.ime", "com.htc.vr.ime.ManagerService");
        // The shadow package manager resolves a service intent only for a service that has been
        // added and also given a filter with the matching action.
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(ime);
        shadowOf(context.getPackageManager()).addIntentFilterForService(ime,
                new IntentFilter("com.htc.vr.singleton.ime.manager.service"));
        Intent intent = IMEServiceSetting.getManagerServiceIntent(context);
        assertNotNull(intent);
        assertEquals(ime, intent.getComponent());
        assertEquals("com.htc.vr.singleton.ime.manager.service", intent.getAction());

        // The arguments are mostly distinct values, so a field written in one slot and read into
        // another would show up in the assertions on the string, the pos array and the trailing
        // buttonId, extraInt and extraString.
        IMEParameter sent = new IMEParameter(1, 2, IMEServiceSetting.MODE_FLAG_FIX_MOTION, "text", 4, 0, 4,
                new double[] {0, 1, -2}, new double[] {0, 0, 0, 1}, 800, 600, 1, "en_US", "Name", 9, "extra", 5);
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Reading starts at the Parcel's current position, which is at the end after writing.
        // Without rewinding to 0, createFromParcel would read past the written data.
        parcel.setDataPosition(0);
        IMEParameter received = IMEParameter.CREATOR.createFromParcel(parcel);
        assertEquals("text", received.exist);
        assertArrayEquals(sent.pos, received.pos, 0);
        assertEquals(5, received.buttonId);
        assertEquals(9, received.extraInt);
        assertEquals("extra", received.extraString);
        // The Parcel came from Parcel.obtain's pool, and recycle returns it there.
        parcel.recycle();
    }
}
