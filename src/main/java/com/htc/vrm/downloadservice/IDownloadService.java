/*
 * Defines a two-method binder interface for asking a remote service whether a runtime version and
 * a firmware are acceptable. It also holds the Stub and Proxy pair that carries these calls
 * between processes. A client calls asInterface on the IBinder it received. In the same process it
 * gets the local Stub, and otherwise a Proxy that writes the interface token and the string
 * arguments into a Parcel and transacts. On the service side, onTransact checks the token, reads
 * the strings in the same order, calls the subclass implementation, and replies with a
 * no-exception marker and the boolean as an int.
 */
package com.htc.vrm.downloadservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the download service.
 */
public interface IDownloadService extends IInterface{

    boolean checkRuntimeVersion(String versionName) throws RemoteException;
    boolean checkFirmware(String firmwarePackageName, String firmwareVersionName, String fullFirmwareVersionName) throws RemoteException;

    public abstract class Stub extends Binder implements IDownloadService {
        private static final String DESCRIPTOR = "com.htc.vrm.downloadservice.IDownloadService";
        /**
         * Both sides must use the same codes. The Proxy sends them and onTransact switches on
         * them, so renumbering breaks any peer built with a different numbering.
         */
        static final int TRANSACTION_checkRuntimeVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_checkFirmware = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface can find it
            // within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IDownloadService interface,
         * generating a proxy if needed.
         */
        public static IDownloadService asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            // A non-null local interface means the binder lives in this process, so calls go
            // straight to it without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IDownloadService))) {
                return ((IDownloadService)iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            boolean result = false;
            switch (code) {
                // Answers the framework's query for the interface descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                case TRANSACTION_checkRuntimeVersion:
                    // enforceInterface throws a SecurityException when the caller's token differs
                    // from DESCRIPTOR.
                    data.enforceInterface(descriptor);
                    String version = data.readString();
                    result = this.checkRuntimeVersion(version);
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false. The Proxy treats any
                    // non-zero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case TRANSACTION_checkFirmware:
                    data.enforceInterface(descriptor);
                    String firmwarePackageName = data.readString();
                    String firmwareVersionName = data.readString();
                    String fullFirmwareVersionName = data.readString();
                    result = this.checkFirmware(firmwarePackageName, firmwareVersionName, fullFirmwareVersionName);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    // Breaking here instead of returning still reaches the return true after the
                    // switch, so the result is the same.
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        private static class Proxy implements IDownloadService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
            @Override
            public boolean checkRuntimeVersion(String version) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    // The arguments must be written in the same order onTransact reads them.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(version);
                    mRemote.transact(TRANSACTION_checkRuntimeVersion, data, reply, 0);
                    // Rethrows any exception the remote side reported, before the result is read.
                    reply.readException();
                    result = (0 != reply.readInt());
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean checkFirmware(String firmwarePackageName, String firmwareVersionName, String fullFirmwareVersionName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(firmwarePackageName);
                    _data.writeString(firmwareVersionName);
                    _data.writeString(fullFirmwareVersionName);
                    mRemote.transact(TRANSACTION_checkFirmware, _data, _reply, 0);
                    _reply.readException();
                    result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }
        }
    }

}
