/*
 * Defines a Binder interface for a head-mounted display service with three calls: fetching a
 * Bundle, and starting or stopping with a callback binder supplied by the caller. Stub runs on the
 * service side, where onTransact reads each request Parcel and dispatches to the abstract methods.
 * Proxy runs on the client side and writes the same fields in the same order before calling
 * transact. Both sides must agree on the descriptor string and the transaction codes, because
 * every request carries the descriptor as a token that the receiver checks first.
 */
package com.htc.vr.component;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IVRHmd extends IInterface {

    Bundle getLockFreeBuffer() throws RemoteException;

    boolean start(IBinder callback) throws RemoteException;

    void stop(IBinder callback) throws RemoteException;

    abstract class Stub extends Binder implements IVRHmd {
        /**
         * Proxy sends this as the interface token, and onTransact checks it with enforceInterface.
         * queryLocalInterface also looks it up, so a different string on one side breaks both
         * remote calls and local lookup.
         */
        private static final String DESCRIPTOR = "com.htc.vr.component.IVRHmd";
        /**
         * These codes are the wire identifiers of the methods, so Proxy and onTransact must use
         * the same numbers. A code not listed here falls through to Binder's own handling.
         */
        static final int TRANSACTION_getLockFreeBuffer = 1;
        static final int TRANSACTION_start = 2;
        static final int TRANSACTION_stop = 3;

        public Stub() {
            // Registers this object under DESCRIPTOR, so asInterface returns it directly, without
            // wrapping, when given this binder in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local Stub when the binder lives in this process.
         * Otherwise it returns a Proxy that marshals every call through transact.
         */
        public static IVRHmd asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IVRHmd)) {
                return (IVRHmd) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            IBinder iBinder;
            switch (code) {
                // Answers the framework's descriptor query with the interface name, without
                // checking a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getLockFreeBuffer: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _result = getLockFreeBuffer();
                    reply.writeNoException();
                    // A presence flag precedes the Bundle result: 1 followed by the Bundle, or 0
                    // alone for null. This is the layout Proxy.getLockFreeBuffer reads back.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback binder is read right after the token, exactly where Proxy wrote
                    // it.
                    iBinder = data.readStrongBinder();
                    boolean _result = start(iBinder);
                    reply.writeNoException();
                    // The boolean travels as an int: 1 for true, 0 for false.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    iBinder = data.readStrongBinder();
                    stop(iBinder);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IVRHmd {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public Bundle getLockFreeBuffer() throws RemoteException {
                Bundle _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    mRemote.transact(TRANSACTION_getLockFreeBuffer, _data, _reply, 0);
                    // readException rethrows any exception the service wrote in place of
                    // writeNoException, so the flag and Bundle are read only after a successful
                    // call.
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        _result = (Bundle) Bundle.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Both parcels return to the pool in finally, even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean start(IBinder callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean _result;
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback);

                    mRemote.transact(TRANSACTION_start, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true.
                    if (0 != _reply.readInt()) {
                        _result = true;
                    } else {
                        _result = false;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop(IBinder callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback);
                    this.mRemote.transact(TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
