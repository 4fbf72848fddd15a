/*
 * Binds to a service whose Context and Intent come from the subclass, and records the binder in
 * onServiceConnected, linking a death recipient to it. When the binder dies, the recipient unlinks
 * it, clears it, counts the attempt and binds again, until the count reaches mMaxCountOfRebind
 * (default 10). On every death it also calls the optional OnBinderDiedListener, whether or not it
 * rebinds. Subclasses receive the connect and disconnect callbacks. release resets the binder, the
 * listener and the count.
 */
package com.htc.vr.sdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public abstract class ServiceRebindableConnection {
    
    private static final String DEFAULT_TAG = "ServiceRebindableConnection";
    
    /**
     * Service binder for communication between the caller and the service.
     */
    private IBinder mIBinder = null;
    private OnBinderDiedListener mOnBinderDiedListener = null;
    /**
     * Counts rebind attempts made after binder deaths; only release resets it to 0.
     */
    private int mCount = 0;
    private String TAG = DEFAULT_TAG;
    /**
     * Once mCount reaches this value no further rebinds happen, but the listener is still
     * notified.
     */
    private int mMaxCountOfRebind = 10;

    public ServiceRebindableConnection() {
        TAG = DEFAULT_TAG;
    }
    
    public ServiceRebindableConnection(String TAG) {
        this.TAG = TAG;
    }
    
    public int getCount() {
        return mCount;
    }
    
    public int getMaxCountOfRebind() {
        return mMaxCountOfRebind;
    }
    
    public void setMaxCountOfRebind(int times) {
        mMaxCountOfRebind = times;
    }
    
    /**
     * Returns false without binding when the subclass supplies no context or intent. Otherwise it
     * returns Context.bindService's result for mConnection; BIND_AUTO_CREATE creates the service
     * if it isn't running.
     */
    private boolean bindService(ServiceConnection connection) {
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "bindService() error: getContext() = null.");
            return false;
        }
        
        Intent bindServiceIntent = getBindServiceIntent();
        if (bindServiceIntent == null) {
            Log.e(TAG, "bindService() error: getBindServiceIntent() = null.");
            return false;
        }
        return context.bindService(bindServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }
    
    private void unbindService(ServiceConnection connection) {
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "unbindService() error: getContext() = null.");
            return;
        }
        
        context.unbindService(mConnection);
    }
    
    public ServiceConnection getConnection() {
        return mConnection;
    }
    
    /**
     * Clears state without unbinding from the service. Resetting mCount restores the full rebind
     * allowance.
     */
    public void release() {
        mIBinder = null;
        mOnBinderDiedListener = null;
        mCount = 0;
        Log.d(TAG, "release() mIBinder = " + mIBinder);
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName cName, IBinder binder) {
            // Stored before linking so that the rebind path can later find this binder and unlink
            // it.
            mIBinder = binder;
            Log.d(TAG, "onServiceConnected() connected mIBinder = " + mIBinder);
            try {
                // linkToDeath throws RemoteException if the service has already died. The error is
                // only logged, so no automatic rebind follows for that binder.
                mIBinder.linkToDeath(mServiceDeathRecipient, 0);
            } catch (RemoteException e) {
                Log.d(TAG, "boundService.linkToDeath() e = " + e);
            }
            ServiceRebindableConnection.this.onServiceConnected(cName, binder);
        }

        public void onServiceDisconnected(ComponentName cName) {
            Log.d(TAG, "onServiceDisconnected() mIBinder = " + mIBinder);
            ServiceRebindableConnection.this.onServiceDisconnected(cName);
        }
    };

    public abstract void onServiceConnected(ComponentName cName, IBinder binder);

    public abstract void onServiceDisconnected(ComponentName cName);
    
    private IBinder.DeathRecipient mServiceDeathRecipient = new IBinder.DeathRecipient() {

        // With the default limit of 10, deaths one through ten each trigger a rebind as mCount
        // goes from 0 to 10. The eleventh death only notifies the listener.
        public void binderDied() {
            Log.d(TAG, "mServiceDeathRecipient() mCount = " + mCount);
            if (mCount < mMaxCountOfRebind) {
                ServiceRebindableConnection.this.binderDied();
            }
            
            // Read once into a local so that a concurrent release or setOnBinderDiedListener(null)
            // can't null it between the check and the call.
            OnBinderDiedListener listener = mOnBinderDiedListener;
            if (listener != null) {
                Log.d(TAG, "mServiceDeathRecipient() binderDied()");
                listener.binderDied();
            }
        }
    };
    
    /**
     * Returns false when no binder is recorded, for example after release. The dead binder is
     * unlinked and cleared before rebinding so that the next onServiceConnected links the new one.
     * mCount rises before bindService, so failed attempts also count toward the limit.
     */
    private boolean binderDied() {
        IBinder boundService = getIBinder();
        Log.d(TAG, "binderDied() boundService = " + boundService);
        if (boundService == null) {
            Log.d(TAG, "binderDied() mServiceManager == null.");
            return false;
        }
        boundService.unlinkToDeath(mServiceDeathRecipient, 0);
        mIBinder = null;
        mCount++;
        boolean result = bindService(mConnection);
        Log.d(TAG, "binderDied().  rebindService.  result=" + result);
        return result;
    }
    
    public IBinder getIBinder() {
        return mIBinder;
    }
    
    public boolean bindService() {
        return bindService(mConnection);
    }
    
    public void unbindService() {
        unbindService(mConnection);
    }
    
    public void setOnBinderDiedListener(OnBinderDiedListener l) {
        mOnBinderDiedListener = l;
    }
    
    protected abstract Intent getBindServiceIntent();
    
    protected abstract Context getContext();
    
    public interface OnBinderDiedListener {
        void binderDied();
    }
}
