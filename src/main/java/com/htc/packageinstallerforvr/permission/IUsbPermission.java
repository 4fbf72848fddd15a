/*
 * Defines a Binder interface with one call, which asks for permission to use a USB device and
 * reports back through an IUsbPermissionCallback. The Proxy sends a presence flag, then the device
 * as an optional Parcelable, then the callback binder. The Stub's onTransact reads them back in
 * that order and passes them to the implementing subclass.
 */
package com.htc.packageinstallerforvr.permission;

import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUsbPermission extends IInterface {
    abstract class Stub extends Binder implements IUsbPermission {
        private static final String DESCRIPTOR = "com.htc.packageinstallerforvr.permission.IUsbPermission";
        static final int TRANSACTION_requestUsbPermission = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUsbPermission asInterface(IBinder binder)
        {
            if (binder == null)
            {
                return null;
            }
            else
            {
                // Returns the local Stub when the binder is in this process and a Proxy otherwise;
                // a null binder gives null.
                IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
                if (iin != null && (iin instanceof IUsbPermission))
                    return (IUsbPermission) iin;
                else
                    return new Proxy(binder);
            }
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case TRANSACTION_requestUsbPermission:
                    data.enforceInterface(DESCRIPTOR);
                    UsbDevice usbDevice;
                    // The flag int comes before the device: nonzero means a UsbDevice follows and
                    // is rebuilt with its CREATOR, and zero means null was sent.
                    if (data.readInt() != 0)
                        usbDevice = android.hardware.usb.UsbDevice.CREATOR.createFromParcel(data);
                    else
                        usbDevice = null;
                    // Read after the device, matching the write order in requestUsbPermission; a
                    // null binder gives a null callback.
                    IUsbPermissionCallback permissionCallback = com.htc.packageinstallerforvr.permission.IUsbPermissionCallback.Stub.asInterface(data.readStrongBinder());
                    requestUsbPermission(usbDevice, permissionCallback);
                    reply.writeNoException();
                    return true;

                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IUsbPermission
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public void requestUsbPermission(UsbDevice usbDevice, IUsbPermissionCallback permissionCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 and then the device's own parcel form, or just 0 for null, so the
                    // Stub knows whether to read a device.
                    if (usbDevice != null)
                    {
                        data.writeInt(1);
                        usbDevice.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder((permissionCallback != null) ? permissionCallback.asBinder() : null);
                    // Flags 0 makes this a blocking two-way call, and readException below rethrows
                    // any exception the remote side reported.
                    mRemote.transact(TRANSACTION_requestUsbPermission, data, reply, 0);
                    reply.readException();
                }
                finally {
                    // Released in finally even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
        }
    }

    void requestUsbPermission(UsbDevice usbDevice, IUsbPermissionCallback permissionCallback) throws RemoteException;
}
