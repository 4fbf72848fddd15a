/*
 * Defines a Binder interface for permission requests and queries, with a Stub that receives calls
 * and a Proxy that sends them. A client gets an IPermission through Stub.asInterface. Across
 * processes, each Proxy method packs its arguments into a Parcel after the interface token, makes
 * a blocking transact with a fixed code, and unpacks the reply. The Stub's onTransact checks the
 * token, reads the same arguments in the same order, calls the implementing subclass and writes
 * the result. Callbacks travel as binders and are rebuilt on the receiving side through
 * IPermissionCallback.Stub.asInterface.
 */
package com.htc.packageinstallerforvr.permission;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPermission extends IInterface{
    abstract class Stub extends Binder implements IPermission {
        /**
         * Every Proxy call sends this as the interface token and onTransact checks it with
         * enforceInterface, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.htc.packageinstallerforvr.permission.IPermission";
        /**
         * Proxy and onTransact share these transaction codes; changing one without the other
         * routes a call to the wrong method.
         */
        static final int TRANSACTION_requestPermissionsWithPackage = 1;
        static final int TRANSACTION_isPermissionGranted = 2;
        static final int TRANSACTION_shouldGrantPermission = 3;
        static final int TRANSACTION_requestPermissions = 4;

        /**
         * Registering this object lets queryLocalInterface return it to callers in the same
         * process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local Stub itself when the binder lives in this
         * process; any other binder gets a new Proxy that marshals each call.
         */
        public static IPermission asInterface(IBinder binder) {
            if (binder == null)
            {
                return null;
            }
            else
            {
                IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
                if (iin != null && (iin instanceof IPermission))
                    return (IPermission) iin;
                else
                    return new Proxy(binder);
            }
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Each case reads arguments in exactly the order the matching Proxy method wrote them; a
         * mismatch corrupts every later read.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case TRANSACTION_requestPermissionsWithPackage: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String[] permissions = data.createStringArray();
                    // A null binder yields a null callback, mirroring the Proxy sending null when
                    // no callback is given.
                    IPermissionCallback permissionCallback = com.htc.packageinstallerforvr.permission.IPermissionCallback.Stub.asInterface(data.readStrongBinder());
                    requestPermissionsWithPackage(packageName, permissions, permissionCallback);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_isPermissionGranted: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String permission = data.readString();
                    boolean granted = isPermissionGranted(packageName, permission);
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0 after the no-exception marker.
                    reply.writeInt(granted ? 1 : 0);
                    return true;
                }

                case TRANSACTION_shouldGrantPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String permission = data.readString();
                    boolean shouldGrant = shouldGrantPermission(packageName, permission);
                    reply.writeNoException();
                    reply.writeInt(shouldGrant ? 1 : 0);
                    return true;
                }

                case TRANSACTION_requestPermissions: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String[] permissions = data.createStringArray();
                    int requestCode = data.readInt();
                    IPermissionCallback permissionCallback = com.htc.packageinstallerforvr.permission.IPermissionCallback.Stub.asInterface(data.readStrongBinder());
                    requestPermissions(packageName, permissions, requestCode, permissionCallback);
                    reply.writeNoException();
                    return true;
                }

                // Answers descriptor queries from the Binder framework.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                default:
                    // Unknown codes fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPermission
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

            public void requestPermissionsWithPackage(String packageName, String[] permissions, IPermissionCallback permissionCallback) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeStringArray(permissions);
                    data.writeStrongBinder((permissionCallback != null) ? permissionCallback.asBinder() : null);
                    // Flags 0 makes this a two-way call: the thread blocks until the remote side
                    // has finished and filled reply.
                    mRemote.transact(TRANSACTION_requestPermissionsWithPackage, data, reply, 0);
                    // Throws on this side if the remote implementation wrote an exception instead
                    // of writeNoException.
                    reply.readException();
                }
                finally {
                    // Recycled in finally so the parcels go back to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean isPermissionGranted(String packageName, String permission) throws RemoteException {
                // Starts true and becomes false only when the reply int is 0, so any nonzero value
                // reads as granted.
                boolean granted = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(permission);
                    mRemote.transact(TRANSACTION_isPermissionGranted, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0)
                        granted = false;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return granted;
            }

            public boolean shouldGrantPermission(String packageName, String permission) throws RemoteException {
                boolean shouldGrant = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(permission);
                    mRemote.transact(TRANSACTION_shouldGrantPermission, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0)
                        shouldGrant = false;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return shouldGrant;
            }

            public void requestPermissions(String packageName, String[] permissions, int requestCode, IPermissionCallback permissionCallback) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeStringArray(permissions);
                    // requestCode goes between the permissions and the callback, the same position
                    // onTransact reads it from.
                    data.writeInt(requestCode);
                    data.writeStrongBinder((permissionCallback != null) ? permissionCallback.asBinder() : null);
                    mRemote.transact(TRANSACTION_requestPermissions, data, reply, 0);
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

    /**
     * A Stub subclass implements these methods to serve calls, and each Proxy forwards them across
     * processes.
     */
    void requestPermissionsWithPackage(String packageName, String[] permissions, IPermissionCallback permissionCallback) throws RemoteException;

    boolean isPermissionGranted(String packageName, String permission) throws RemoteException;

    boolean shouldGrantPermission(String packageName, String permission) throws RemoteException;

    void requestPermissions(String packageName, String[] permissions, int requestCode, IPermissionCallback permissionCallback) throws RemoteException;
}
