/*
 * Defines the Binder interface that delivers permission results back to a requester, using the
 * same Stub and Proxy scheme as IPermission. A callback passed to an IPermission method crosses
 * processes as a binder, and the receiver's Stub.asInterface wraps it in a Proxy. Both Proxy
 * methods pack an array of permission names and an int array of grant results, and
 * onRequestPermissionsResult also sends a request code. They go to the Stub's onTransact, which
 * unpacks them in the same order.
 */
package com.htc.packageinstallerforvr.permission;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPermissionCallback extends IInterface{
    abstract class Stub extends Binder implements IPermissionCallback
    {
        /**
         * Must match the token written by the Proxy and checked in onTransact.
         */
        private static final String DESCRIPTOR = "com.htc.packageinstallerforvr.permission.IPermissionCallback";
        static final int TRANSACTION_updatePermissionResult = 1;
        static final int TRANSACTION_onRequestPermissionsResult = 2;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null and an in-process binder returns the Stub directly, skipping
         * parceling; any other binder is wrapped in a Proxy.
         */
        public static IPermissionCallback asInterface(IBinder binder)
        {
            if (binder == null)
            {
                return null;
            }
            else
            {
                IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
                if (iin != null && (iin instanceof IPermissionCallback))
                    return (IPermissionCallback) iin;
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
                case TRANSACTION_updatePermissionResult: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] permissions = data.createStringArray();
                    // Read in the order updatePermissionResult writes them below: names first,
                    // then results.
                    int[] grantResults = data.createIntArray();
                    updatePermissionResult(permissions, grantResults);

                    reply.writeNoException();

                    return true;
                }
                case TRANSACTION_onRequestPermissionsResult: {
                    data.enforceInterface(DESCRIPTOR);
                    // Here requestCode comes first, unlike updatePermissionResult, matching the
                    // write order in the Proxy's onRequestPermissionsResult.
                    int requestCode = data.readInt();
                    String[] permissions = data.createStringArray();
                    int[] grantResults = data.createIntArray();
                    onRequestPermissionsResult(requestCode, permissions, grantResults);
                    reply.writeNoException();
                    return true;
                }

                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPermissionCallback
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

            public void updatePermissionResult(String[] permissions, int[] grantResults) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringArray(permissions);
                    data.writeIntArray(grantResults);
                    // Flags 0 makes the call two-way, so the caller waits until the receiver's
                    // method returns.
                    mRemote.transact(TRANSACTION_updatePermissionResult, data, reply, 0);
                    reply.readException();
                }
                finally {
                    // Recycled in finally so the parcels are released even if the transaction
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(requestCode);
                    data.writeStringArray(permissions);
                    data.writeIntArray(grantResults);
                    mRemote.transact(TRANSACTION_onRequestPermissionsResult, data, reply, 0);
                    // Rethrows any exception that the receiving side reported.
                    reply.readException();
                }
                finally {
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

    void updatePermissionResult(String[] permissions, int[] grantResults) throws RemoteException;

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws RemoteException;
}
