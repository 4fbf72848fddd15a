/*
 * Defines a Binder interface for listing and opening assets by path in another process. Proxy
 * writes the interface token and path, calls transact, and reads the reply. Stub's onTransact
 * checks the token, calls the service's list or open, and writes the result in the layout Proxy
 * expects. asInterface returns the local Stub when the binder belongs to this process, so those
 * calls skip marshaling.
 */
package com.htc.vr.core;

import android.content.res.AssetFileDescriptor;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVRAssetManager extends IInterface {
    String[] list(String path) throws RemoteException;
    AssetFileDescriptor open(String path) throws RemoteException;

    abstract class Stub extends Binder implements IVRAssetManager {
        private static final String DESCRIPTOR = "com.htc.vr.core.IVRAssetManager";
        static final int TRANSACTION_list = 1;
        static final int TRANSACTION_open = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local Stub in this process, and otherwise a Proxy.
         * The remote descriptor is checked only when a call reaches enforceInterface.
         */
        public static IVRAssetManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IVRAssetManager)) {
                return (IVRAssetManager) iin;
            }
            return new Proxy(obj);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_list: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String[] _result = list(_arg0);
                    reply.writeNoException();
                    // writeStringArray also encodes a null array, which createStringArray in
                    // Proxy.list turns back into null.
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_open: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg02 = data.readString();
                    AssetFileDescriptor _result2 = open(_arg02);
                    reply.writeNoException();
                    // A presence int precedes the descriptor so that a null result can be told
                    // apart; flag 1 has the value of PARCELABLE_WRITE_RETURN_VALUE.
                    if (_result2 != null) {
                        reply.writeInt(1);
                        _result2.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IVRAssetManager {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String[] list(String path) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    mRemote.transact(TRANSACTION_list, _data, _reply, 0);
                    // Rethrows an exception the service reported before any result is read.
                    _reply.readException();
                    String[] _result = _reply.createStringArray();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public AssetFileDescriptor open(String path) throws RemoteException {
                AssetFileDescriptor _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    mRemote.transact(TRANSACTION_open, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero flag means an AssetFileDescriptor follows in the reply.
                    if (0 != _reply.readInt()) {
                        _result = (AssetFileDescriptor) AssetFileDescriptor.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Both parcels are recycled in finally on every path, including exceptions.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
