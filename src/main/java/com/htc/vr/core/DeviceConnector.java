/*
 * Starts plugin services by package name and hands out native socket descriptors obtained from
 * them over Binder. launchServer binds to the package's plugin service, blocks until the
 * connection arrives, and asks IVRDeviceConnector for a socket. Later calls for the same package
 * reuse the binding and only request a new socket. Bindings are reference counted per package, and
 * shutdownServer unbinds when the count reaches zero, so each successful launchServer should be
 * paired with one shutdownServer.
 */
package com.htc.vr.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.htc.vr.sdk.pluginkit.IVRDeviceConnector;

import java.util.HashMap;

public class DeviceConnector {
    private static final String TAG = "VRCORE";
    private final Context mContext;
    /**
     * Holds one waiter per package while that package is launched; the synchronized methods guard
     * it with this object's monitor.
     */
    private HashMap<String, ServiceConnectionWaiter> mConnectionMap = new HashMap<String, ServiceConnectionWaiter>();

    /**
     * Lets a caller block until the binding delivers its binder; the callbacks write its fields
     * under its own monitor.
     */
    private static class ServiceConnectionWaiter implements ServiceConnection {
        boolean mBound;
        int mRefCount;
        IBinder mBinder;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "DeviceConnector.onServiceConnected: "+name.toString());
            synchronized (this) {
                mBound = true;
                mBinder = service;
                notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "DeviceConnector.onServiceDisconnected: "+name.toString());
            synchronized (this) {
                notifyAll();
            }
        }

        /**
         * Waits only once: it returns true if already bound and false if interrupted; otherwise it
         * returns whether a connect, rather than a disconnect, woke it.
         */
        boolean waitConnected() {
            synchronized (this) {
                if (mBound)
                    return true;
                try {
                    wait();
                }
                catch (InterruptedException ex) {
                    Log.e(TAG, "DeviceConnector.waitConnected: interrupted, ex="+ex.toString());
                    return false;
                }
                return mBound;
            }
        }
    }

    public DeviceConnector(Context context) {
        mContext = context;
    }

    /**
     * Callers hold this connector's monitor. detachFd passes ownership of the raw descriptor to
     * the caller, which must close it; -1 means no socket was obtained.
     */
    private int callMakeSocketConnectionLocked(IBinder service) {
        IVRDeviceConnector client = IVRDeviceConnector.Stub.asInterface(service);
        try {
            Log.d(TAG, "DeviceConnector: call IVRDeviceConnector makeSocketConnection");
            ParcelFileDescriptor pfd = client.makeSocketConnection();
            return pfd != null ? pfd.detachFd() : -1;
        }
        catch (RemoteException e) {
            Log.e(TAG, "RemoteException", e);
            return -1;
        }
    }

    /**
     * Holds this object's monitor while waiting for the service callback, so other launches and
     * shutdowns wait too. It must not run on the thread that delivers ServiceConnection callbacks.
     */
    public synchronized int launchServer(String pkgName) {
        Log.i(TAG, "DeviceConnector.launchServer: "+pkgName);
        ServiceConnectionWaiter waiter = mConnectionMap.get(pkgName);
        if (waiter != null) {
            waiter.mRefCount++;
            return callMakeSocketConnectionLocked(waiter.mBinder);
        }
        waiter = new ServiceConnectionWaiter();
        Intent intent = (new Intent()).setClassName(pkgName, "com.htc.vr.sdk.pluginkit.WVRPluginkitService");
        if (!mContext.bindService(intent, waiter, Context.BIND_AUTO_CREATE) || !waiter.waitConnected()) {
            Log.e(TAG, "DeviceConnector: failed to launch server: "+pkgName);
            mContext.unbindService(waiter);
            return -1;
        }
        waiter.mRefCount++;
        mConnectionMap.put(pkgName, waiter);
        return callMakeSocketConnectionLocked(waiter.mBinder);
    }

    public synchronized void shutdownServer(String pkgName) {
        Log.i(TAG, "DeviceConnector.shutdownServer: "+pkgName);
        ServiceConnectionWaiter waiter = mConnectionMap.get(pkgName);
        // A package that was never launched is ignored. The count drops before the test, so the
        // binding is released by the call that brings the count to zero.
        if (waiter != null && --waiter.mRefCount <= 0) {
            mConnectionMap.remove(pkgName);
            mContext.unbindService(waiter);
        }
    }

}
