package com.htc.vr.sdk;

import android.app.Activity;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.htc.vr.core.DeviceConnector;

/**
 * VRCoreBridge is the static class, it will be used in launchServer, shutdownServer and makeConnection.
 * This VRCoreBridge sets the initial environment, and provides the connection descriptor.
 *
 * @hide
 */

public class VRCoreBridge {

    private static final String TAG = "VRCORE";
    private static Object sActionsLock = new Object();

    static {
        // The library loads when the class initializes. If it fails, UnsatisfiedLinkError is
        // thrown on first use of VRCoreBridge.
        System.loadLibrary("vrcore");
    }

    /** Launched Servers are handled with DeviceConnector instance.*/
    private static DeviceConnector sDeviceConnector;

    /** Please refer to {@link #makeConnection()}. */
    private static Actions sActions;

    interface Actions {
        public ParcelFileDescriptor makeConnection();
    }

    /** Just call native jni-code. */
    private static native void nativeInit();

    /**
     * Calling the native code to set the availability of the client app.
     *
     * @param enable
     *            - If enable is false, it means the application is in background.
     *            To the contrary, if enable is true, means that the application is in foreground.
     */
    private static native void nativeSetClientActive(boolean enable);

    /**
     * Notify VRcore about the Activity create call.
     *
     * @param activity
     *            - The activity of the client.
     * @see android.app.Activity
     * @hide
     */
    public static void notifyActivityCreate(Activity activity) {
        Log.i(TAG, "VRCoreBridge.notifyActivityCreate");
        // Each create replaces the connector. launchServer and shutdownServer need this to have
        // run first, since sDeviceConnector starts as null.
        sDeviceConnector = new DeviceConnector(activity.getApplicationContext());
        nativeInit();
    }

    /**
     * Notify VRCore about the Activity pause call.
     * It will call nativeSetClientActive(false).
     * @hide
     */
    static void notifyActivityPause() {
        nativeSetClientActive(false);
    }

    /**
     * Notify VRCore about the Activity resume call.
     * It will call nativeSetClientActive(true).
     * @hide
     */
    static void notifyActivityResume() {
        nativeSetClientActive(true);
    }

    /**
     * Blocks until Actions have been set.
     * @hide
     */
    private static void waitActions() {
        synchronized (sActionsLock) {
            // The loop rechecks after every wakeup, so spurious wakeups and a setActions(null)
            // keep the caller waiting. An interrupt is logged and waiting continues, so only
            // non-null actions end the wait.
            while (sActions == null) {
                try {
                    sActionsLock.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }

    /** MakeConnection Actions will be used in instance of class VRCoreBridge. */
    static void setActions(Actions actions) {
        synchronized (sActionsLock) {
            sActions = actions;
            // notifyAll wakes every waiter; each rechecks sActions under the lock.
            sActionsLock.notifyAll();
        }
    }
    /**
     * Launch the servers with Device Connector instance.
     * @param deviceid Device Identifier
     * @return Return the value from DeviceConnector.launchServer().
     * @hide
     */
    private static int launchServer(String deviceid) {
        return sDeviceConnector.launchServer(deviceid);
    }

    /**
     * Shutdown the server with Device Connector instance.
     * @param deviceid Shutdown the device which be launched before.
     * @hide
     */
    private static void shutdownServer(String deviceid) {
        sDeviceConnector.shutdownServer(deviceid);
    }

    /**
     * Waits for Actions and makes a connection.
     * @return Return the detached file descriptor, or -1 if no connection was made.
     * @hide
     */
    private synchronized static int makeConnection() {
        // The method is synchronized on the class, a different lock from sActionsLock. A caller
        // blocked here does not stop setActions, but a second makeConnection waits behind it.
        waitActions();
        ParcelFileDescriptor parcelFileDescriptor = sActions.makeConnection();
        // detachFd hands ownership of the descriptor to the caller, who must close it. The result
        // is -1 when no descriptor was returned.
        return parcelFileDescriptor != null ? parcelFileDescriptor.detachFd() : -1;
    }
}
