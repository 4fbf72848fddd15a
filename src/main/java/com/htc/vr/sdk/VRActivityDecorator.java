/*
 * Binds the owning Activity to the VR runtime service in the server package, checks that service
 * API 1 is supported, registers a client token and then mirrors the Activity lifecycle onto the
 * server: onStart and onStop resume and suspend it, onResume and onPause report focus and register
 * or unregister with the OEM binder, and onDestroy stops, unregisters and unbinds. Two binder
 * stubs take calls from the server and the OEM service on binder threads and forward them to the
 * Listener, mostly through runOnUiThread. mActive and mFocused record the lifecycle state so that
 * a connection that completes later can replay it. onCreate must run first because it starts the
 * bind; until the connection is set up, the service-backed getters return null or a default value.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.htc.vr.client.VRClient;
import com.htc.vr.core.IVRAssetManager;
import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.IVRClient_api1;
import com.htc.vr.core.IVRCompositorManager;
import com.htc.vr.core.IVRService;
import com.htc.vr.core.IVRServiceExtension_api1;
import com.htc.vr.core.IVRService_api1;
import com.htc.vr.core.InteractionMode;
import com.htc.vr.core.VRClientConfiguration;
import com.htc.vr.core.VRCompositorManager;
import com.htc.vr.core.jni.NativeCoreConfig;
import com.htc.vr.sdk.frontend.ClientEnvironmentChecker;

import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import vive.wave.vr.oem.lib.IVRCustomizedOEMClient_api1;
import vive.wave.vr.oem.lib.IVRCustomizedOEMService_api1;

/**
 * Decorator that connects an Activity to the VR runtime server.
 */
public class VRActivityDecorator {
    private static final String TAG = "VRCORE Decorator";
    /**
     * Package of the runtime service; onCreate binds to its VRService class, and its package info
     * supplies the version codes read here and in registerToOEM.
     */
    private static final String SERVICE_PACKAGE_NAME = "com.htc.vr.core.server";
    private static final String SERVICE_CLASS_NAME = SERVICE_PACKAGE_NAME + ".VRService";
    /**
     * The only service API level this client asks for. onServiceConnected gives up if it lies
     * outside the server's [min, max] range: with min=2 and max=4, 1 < 2 fails the check, an error
     * is shown and the Activity finishes.
     */
    private static final int USE_SERVICE_API = 1;
    /**
     * Threshold on the server package's versionCode. At or above it, the OEM binder is called
     * through registerClientLocked/unregisterClientLocked with this client's stub; below it, the
     * plain registerClient/unregisterClient calls are used.
     */
    private static final int OEM_TARGET_VERSION_2 = 3000003;

    /**
     * This interface is used to receive events from {@link VRActivityDecorator}.
     */
    public static class Listener {
        /**
         * VR Client is connected to VR Server and ready to use VR APIs.
         */
        public void onConnected() {}

        /**
         * The VR server asked the client to finish or the connection was lost.
         */
        public void onFinishActivity() {}

        /**
         * VR Runtime server is ready for VR Client to communicate with native side of Wave SDK.
         *
         * @param hmdInited true if the server reports an external display.
         */
        public void onServerReady(boolean hmdInited) {}

        /**
         * Called on the UI thread when the native side is ready.
         */
        public void onNativeReady() {}

        /**
         * Called when the OEM configuration changes.
         *
         * @param bundle The bundle is the OEM configurable items.
         */
        public void onConfigChanged(Bundle bundle) {}

        /**
         * Called when the OEM service requests a screenshot.
         *
         * @param paramType Screenshot type requested by the OEM service.
         */
        public void onRequestScreenshot(int paramType) {}

        /**
         * Called when the OEM service starts screen recording.
         *
         * @param surface Screen recorder surface.
         * @param paramType Recording type requested by the OEM service.
         */
        public boolean onStartScreenRecord(Surface surface, int paramType) {
            // The decorator never reads this return value: the OEM stub posts the call to the UI
            // thread and answers the remote caller with true itself.
            return false;
        }

        /**
         * Called when the OEM screen recording stops.
         */
        public boolean onStopScreenRecord() {
            return false;
        }
    }

    /**
     * Starts as a no-op Listener so that callbacks arriving before setListener need no null check;
     * setListener rejects null, so this field is never null.
     */
    private Listener mListener = new Listener();
    protected final Activity mOwner;
    protected final boolean mEnableUserValidation;
    protected final ClientEnvironmentChecker mEnvironmentChecker;
    /**
     * Proxy for service API 1. It is null until onServiceConnected obtains it and becomes null
     * again on disconnect, and every server call in this class checks it first.
     */
    private IVRService_api1 mService;
    /**
     * Assigned only by the connectVRClient callback, so it stays null until the asynchronous bind
     * completes.
     */
    private VRClient mVRClient;
    private IVRCameraManager mCameraManager;
    /**
     * Replaced from a binder thread by updateOEMInternalBinder. While it is null, registerToOEM,
     * the OEM steps of onPause and sendScreenshot all log a warning and do nothing.
     */
    IVRCustomizedOEMService_api1 mOEMInternalBinder = null;
    /**
     * Holds the last bundle pushed through notifyConfigChanged.
     */
    Bundle mOEMConfigBundle = null;

    /**
     * Server package versionCode as read by registerToOEM. It stays 0 until the first
     * registration, so an onPause that runs before any registration takes the plain
     * unregisterClient path.
     */
    private int mServerVerCode = 0;

    /**
     * Token that identifies this client in every IVRService_api1 call. The server invokes its
     * methods on binder threads, so any work that touches the Activity or the Listener is posted
     * to the owner's UI thread.
     */
    private IVRClient_api1 mToken = new IVRClient_api1.Stub() {
        @Override
        public void finishActivity() throws RemoteException {
            Log.d(TAG, "IVRClient_api1::finishActivity");
            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.onFinishActivity();
                    // When user validation is enabled, the decorator only notifies the listener
                    // and leaves the Activity running.
                    if (!mEnableUserValidation) {
                        Log.i(TAG, "finish non VR Activity");
                        mOwner.finish();
                    }
                }
            });
        }

        @Override
        public void serverReady(final boolean hasExternalDisplay, final boolean dimScreen) {
            Log.d(TAG, "IVRClient_api1::serverReady");
            // Call to the listener as soon as the server is ready
            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dim flag goes only to the environment checker; the listener receives
                    // only hasExternalDisplay.
                    mEnvironmentChecker.setDimScreen(dimScreen);
                    mListener.onServerReady(hasExternalDisplay);
                }
            });
        }

        @Override
        public String getSDKVersion() throws RemoteException {
            String ver = BuildConfig.VERSION_NAME;
            Log.d(TAG, "IVRClient_api1::getSDKVersion = " + ver);
            return ver;
        }

        @Override
        public InteractionMode getInteractionMode() throws RemoteException {
            Log.d(TAG, "IVRClient_api1::getInteractionMode");
            // The mode comes from native code as an int and is mapped to the enum by intToEnum.
            int mode = VRJniBridge.nativeGetInteractionMode();
            return InteractionMode.intToEnum(mode);
        }

        @Override
        public void updateOEMInternalBinder(IBinder oemBinder) throws RemoteException {
            Log.d(TAG, "IVRClient_api1::updateOEMInternalBinder: oemBinder " + oemBinder);
            // The proxy is replaced on every update. registerToOEM then registers this client with
            // the new binder, under the lock that onResume's registration also takes.
            synchronized (VRActivityDecorator.this) {
                mOEMInternalBinder = IVRCustomizedOEMService_api1.Stub.asInterface(oemBinder);
                registerToOEM();
            }
        }

        @Override
        public void notifyConfigChanged(final Bundle bundle) throws RemoteException{
            Log.d(TAG, "IVRClient_api1::notifyConfigChanged");
            // Stored on the binder thread, while the listener receives the same bundle later on
            // the UI thread.
            mOEMConfigBundle = bundle;
            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.onConfigChanged(bundle);
                }
            });
        }
    };

    /**
     * Set true in onStart and false in onStop. onServiceConnected reads it to choose resumeServer
     * or suspendServer, because the bind can complete after onStart has already run.
     */
    private boolean mActive = false;
    /**
     * Set true in onResume and false in onPause, even while disconnected, so that
     * onServiceConnected can report the current focus through notifyClientFocusd.
     */
    private boolean mFocused = false;
    /**
     * Passed to bindService in onCreate and to unbindService in onDestroy. Android delivers its
     * callbacks on the main thread.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // Check point B
            Log.i(TAG, "[CheckPoint_B] onServiceConnected: " +
                    mOwner.getApplicationContext().getPackageName());
            // This entry interface only negotiates the API level; the working interface is fetched
            // below through getApi.
            IVRService binder = IVRService.Stub.asInterface(serviceBinder);
            try {
                // check if VR runtime supports the api
                int min = binder.getMinApiVersion();
                int max = binder.getMaxApiVersion();
                if (USE_SERVICE_API < min || USE_SERVICE_API > max) {
                    String msg = String.format(
                        "Api%d is not supported by the server: min=%d max=%d",
                        USE_SERVICE_API, min, max);
                    // mService is still null at this point, so later lifecycle calls skip all
                    // server work while the error screen is up and the five-second finish is
                    // pending.
                    showMessageAndFinish(msg);
                    return;
                }

                IBinder listener = binder.getApi(USE_SERVICE_API);
                mService = IVRService_api1.Stub.asInterface(listener);
                // check if version is matched
                Log.d(TAG, "VRActivityDecorator::onServiceConnected, "
                        + "call IVRService_api1 getApiVersion");
                String serverVersion = mService.getApiVersion();
                // A version mismatch is only logged as a warning; the connection setup carries on.
                if (!BuildConfig.VERSION_NAME.equals(serverVersion)) {
                    String msg = mOwner.getPackageName()
                            + " version is not compatible. "
                            + "client:" + BuildConfig.VERSION_NAME
                            + " server: " + serverVersion;
                    Log.w(TAG, "RuntimeException: " + msg);
                }

                // Starts the VRClient bind in parallel. Its onConnected callback fires whenever
                // that bind completes, independent of the registration steps below.
                connectVRClient();

                // Registration bundle: the native API level, this client's build name, the
                // validation flag, the application info and, when it can be found, the activity
                // info.
                Bundle bundle = new Bundle();
                bundle.putInt("APILevel", VRJniBridge.nativeGetWaveSDKVersion());
                bundle.putString("buildVersion", BuildConfig.VERSION_NAME);
                bundle.putBoolean("validate", mEnableUserValidation);
                bundle.putParcelable("applicationInfo",
                        mOwner.getApplicationContext().getApplicationInfo());
                // If the lookup fails, the bundle is sent without activityInfo.
                try {
                    bundle.putParcelable("activityInfo", mOwner
                            .getApplicationContext()
                            .getPackageManager()
                            .getActivityInfo(mOwner.getComponentName(), 0));
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, e.toString());
                }
                Log.d(TAG, "VRActivityDecorator::onServiceConnected, "
                        + "call IVRService_api1 registerClient");
                // Order here is registerClient, startServer, then resume or suspend according to
                // mActive, and finally the focus state, so the server learns the lifecycle state
                // the Activity already reached before the bind finished.
                mService.registerClient(mToken, bundle);
                Log.d(TAG, "VRActivityDecorator::onServiceConnected, "
                        + "call IVRService_api1 startServer");
                mService.startServer(mToken, mEnableUserValidation);
                // Replays onStart/onStop, which could not reach the server while mService was
                // null.
                if (mActive) {
                    Log.d(TAG, "VRActivityDecorator::onServiceConnected, "
                            + "call IVRService_api1 resumeServer");
                    mService.resumeServer(mToken);
                } else {
                    Log.d(TAG, "VRActivityDecorator::onServiceConnected, "
                            + "call IVRService_api1 suspendServer");
                    mService.suspendServer(mToken);
                }
                Log.d(TAG, "VRActivityDecorator::onServiceConnected, "
                        + "call IVRService_api1 notifyClientFocusd");
                mService.notifyClientFocusd(mToken, mFocused);
                // Gives the native side a way to open a connection through the service. It returns
                // null when the remote call fails, and it reads mService at the moment it is
                // called.
                VRCoreBridge.setActions(new VRCoreBridge.Actions() {
                    @Override
                    public ParcelFileDescriptor makeConnection() {
                        try {
                            Log.d(TAG, "VRActivityDecorator::setActions,"
                                    + " callIVRService_api1 makeConnection");
                            return mService.makeConnection();
                        } catch (RemoteException e) {
                            Log.e(TAG, e.toString());
                            return null;
                        }
                    }
                });
            } catch (RemoteException e) {
                // A RemoteException anywhere above skips the remaining setup steps; mService keeps
                // whatever value was already assigned.
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, mOwner.getApplicationContext().getPackageName()
                        + "is disconnected with vr server");
            // Clearing the proxy makes the lifecycle methods and getters skip the server from now
            // on.
            mService = null;
            // Bind listener onFinishActivity
            Log.d(TAG, "VRActivityDecorator::onServiceDisconnected");
            // Called directly rather than posted, since this callback already runs on the main
            // thread. Unlike finishActivity, this path never calls finish() on the Activity.
            mListener.onFinishActivity();
            if (null != VRClientCameraManager.getVRCameraManager()) {
                VRClientCameraManager.getVRCameraManager().onServiceDisconnected();
            }
        }
    };

    /**
     * Client stub registered with the OEM binder by registerToOEM. Each method maps the binder
     * caller's uid to a package name and refuses the request unless that package passes the check
     * below.
     */
    private IVRCustomizedOEMClient_api1 mCustomizedOEMClient = new IVRCustomizedOEMClient_api1.Stub() {
        @Override
        public void screenshot(final int paramType) {
            Log.d(TAG, "IVRCustomizedOEMClient_api1::screenshot");

            PackageManager pm = mOwner.getApplicationContext().getPackageManager();
            // getNameForUid can return null; isSystemApp then returns false and only the signature
            // comparison can admit the caller.
            String callerName = pm.getNameForUid(Binder.getCallingUid());

            // A caller is accepted if it is installed as a system app or if its signature matches
            // that of the platform package "android".
            if (!(isSystemApp(callerName) || pm.checkSignatures("android", callerName) == PackageManager.SIGNATURE_MATCH)) {
                Log.d(TAG, "caller " + callerName + " is not allow to access screenshot");
                return;
            }

            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.onRequestScreenshot(paramType);
                }});
        }

        @Override
        public boolean startScreenRecord(final Surface inputSurface, final int paramType) {
            Log.d(TAG, "IVRCustomizedOEMClient_api1::startScreenRecord");
            PackageManager pm = mOwner.getApplicationContext().getPackageManager();
            String callerName = pm.getNameForUid(Binder.getCallingUid());

            if (!(isSystemApp(callerName) || pm.checkSignatures("android", callerName) == PackageManager.SIGNATURE_MATCH)) {
                Log.d(TAG, "caller " + callerName + " is not allow to access screen record");
                return false;
            }
            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.onStartScreenRecord(inputSurface, paramType);
                }});

            // true only means the request was accepted and posted to the UI thread, not that the
            // listener started recording.
            return true;
        }

        @Override
        public boolean stopScreenRecord() {
            Log.d(TAG, "IVRCustomizedOEMClient_api1::stopScreenRecord");
            PackageManager pm = mOwner.getApplicationContext().getPackageManager();
            String callerName = pm.getNameForUid(Binder.getCallingUid());

            if (!(isSystemApp(callerName) || pm.checkSignatures("android", callerName) == PackageManager.SIGNATURE_MATCH)) {
                Log.d(TAG, "caller " + callerName + " is not allow to access screen record");
                return false;
            }

            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.onStopScreenRecord();
                }});

            return true;
        }
    };

    /**
     * Constructs a new VRActivityDecorator that will work with the specified Activity.
     *
     * @param ownerActivity Activity that will be modified to use VR.
     * @param enableUserValidation Enable the validation every time before going into VR content.
     */
    public VRActivityDecorator(Activity ownerActivity, boolean enableUserValidation) {
        mOwner = ownerActivity;
        mEnableUserValidation = enableUserValidation;
        // Each decorator creates its own checker for its owner Activity; serverReady later passes
        // it the dim-screen flag.
        mEnvironmentChecker = new ClientEnvironmentChecker(ownerActivity);
    }

    /**
     * This constructor is equivalent to VRActivityDecorator(ownerActivity, false).
     *
     * @param ownerActivity Activity that will be modified to use VR.
     */
    public VRActivityDecorator(Activity ownerActivity) {
        this(ownerActivity, false);
    }

    /**
     * Shows msg on the error layout and finishes the owner 5000 ms later. Posting to the main
     * looper makes finish() run on the UI thread whichever thread started the delay.
     */
    private void showMessageAndFinish(String msg) {
        Log.e(TAG, msg);
        // Inflated with no parent view; each of the two TextViews is filled only if the layout
        // contains it.
        View error = LayoutInflater.from(mOwner).inflate(com.htc.vr.R.layout.error_layout, null);
        TextView left = (TextView)error.findViewById(com.htc.vr.R.id.left);
        if (left != null) {
            left.setText(msg);
        }
        TextView right = (TextView)error.findViewById(com.htc.vr.R.id.right);
        if (right != null) {
            right.setText(msg);
        }
        mOwner.setContentView(error);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mOwner.finish();
            }
        }, 5 * 1000);
    }

    static {
        // Loads the native runtime library when the class is initialised, before any native bridge
        // call made by an instance.
        System.loadLibrary("wvr_runtime");
    }

    // following methods just as onCreate/onStart/onResume
    // Interface: onCreate(Bundle savedInstanceState);
    public void onCreate(Bundle savedInstanceState) {
        Log.i("VR_VERSION", "(client) "
                + mOwner.getApplicationContext().getPackageName() + " reversion is "
                + BuildConfig.VERSION_NAME);
        // Native configuration is prepared before the bind, so it is in place by the time
        // onServiceConnected runs.
        NativeCoreConfig.INSTANCE.prepare(mOwner);
        Intent intent = new Intent().setClassName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME);
        Log.d(TAG, "VRActivityDecorator::Bind " + SERVICE_CLASS_NAME);
        // BIND_AUTO_CREATE starts the service if it is not already running. When bindService
        // returns false, the error screen is shown but the rest of onCreate still runs.
        boolean result = mOwner.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        if (!result) {
            // bind failed
            String msg = "Could not bind VRService";
            showMessageAndFinish(msg);
        }

        // Pass the runtime and server versions to native code.
        try {
            // Both native calls share one try block, so an UnsatisfiedLinkError from the first
            // also skips the second. Each version value is 0 when the package or key cannot be
            // read.
            WvrBridge.nativeSetRuntimeVerion(getRuntimeVersion(mOwner, SERVICE_PACKAGE_NAME));
            WvrBridge.nativeSetServerVersionCode(
                    getVersionCodeFromPackageInfo(mOwner, SERVICE_PACKAGE_NAME));
        } catch(UnsatisfiedLinkError ule) {
            Log.w(TAG, ule.getMessage());
        }

        VRCoreBridge.notifyActivityCreate(mOwner);
    }

    // Interface: onStart()
    public void onStart() {
        // Recorded before the null check so that a connection arriving later replays the started
        // state.
        mActive = true;
        try {
            if (null != mService) {
                Log.d(TAG, "VRActivityDecorator::onStart, "
                        + "call IVRService_api1 resumeServer");
                mService.resumeServer(mToken);
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }

    // Interface: onResume
    public void onResume(){
        VRCoreBridge.notifyActivityResume();
        // The camera manager follows the lifecycle whether or not the service is connected.
        if (null != VRClientCameraManager.getVRCameraManager()) {
            VRClientCameraManager.getVRCameraManager().onResume();
        }

        // Recorded even while disconnected, for onServiceConnected to replay.
        mFocused = true;
        if (null == mService) {
            return;
        }

        try {
            Log.d(TAG, "VRActivityDecorator::onResume, "
                    + "call IVRService_api1 notifyClientFocusd");
            mService.notifyClientFocusd(mToken, true);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }

        // Registration also re-reads the server versionCode, which onPause later uses to pick the
        // matching unregister call.
        registerToOEM();
    }

    // Interface: onPause()
    public void onPause() {
        VRCoreBridge.notifyActivityPause();
        if (null != VRClientCameraManager.getVRCameraManager()) {
            VRClientCameraManager.getVRCameraManager().onPause();
        }

        mFocused = false;
        if (null == mService) {
            return;
        }

        try {
            Log.d(TAG, "VRActivityDecorator::onPause, "
                    + "call IVRService_api1 notifyClientFocusd");
            mService.notifyClientFocusd(mToken, false);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }

        // Without an OEM binder there is nothing to unregister and the listener's
        // onStopScreenRecord is not called.
        if (mOEMInternalBinder == null) {
            Log.w(TAG, "Invalid OEM binder");
            return;
        }

        try {
            // Uses the versionCode from the last registerToOEM, so unregistering takes the same
            // locked or plain path that registration used.
            if (mServerVerCode >= OEM_TARGET_VERSION_2) {
                mOEMInternalBinder.unregisterClientLocked(mCustomizedOEMClient);
                Log.d(TAG, "unregisterLocked from oem success");
            }
            else {
                mOEMInternalBinder.unregisterClient();
                Log.d(TAG, "unregister from oem success");
            }

            // Release the screen recorder resource.
            if (mListener != null) {
                // Called directly on the caller's thread, after the OEM unregister succeeds,
                // whether or not a recording was started. A RemoteException from the unregister
                // skips it.
                mListener.onStopScreenRecord();
            }
        }
        catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }

    // Interface: onStop()
    public void onStop() {
        // Cleared before the null check so that a connection arriving later calls suspendServer.
        mActive = false;
        try {
            if (null != mService) {
                mService.suspendServer(mToken);
                Log.d(TAG, "VRActivityDecorator::onStop, "
                        + "call IVRService_api1 suspendServer");
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }

    // Interface: onDestroy(); user could call this method in their activity.
    public void onDestroy() {
        // Teardown order: close the VRClient, stop the server, unregister the token, release the
        // camera manager, then unbind. If stopServer throws, the unregister and camera release are
        // skipped, but the unbind still runs.
        if (null != mVRClient) {
            mVRClient.close();
        }
        try {
            if (null != mService) {
                Log.d(TAG, "VRActivityDecorator::onDestroy, "
                        + "call IVRService_api1 stopServer");
                mService.stopServer(mToken);
                Log.d(TAG, "VRActivityDecorator::onDestroy, "
                        + "call IVRService_api1 unregisterClient");
                mService.unregisterClient(mToken);
                if (null != VRClientCameraManager.getVRCameraManager()) {
                    VRClientCameraManager.getVRCameraManager().releaseCameraResource();
                    VRClientCameraManager.getVRCameraManager();
                    VRClientCameraManager.releaseVRCameraManager();
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        Log.d(TAG, "VRActivityDecorator::UNBIND " + SERVICE_CLASS_NAME);
        // Always unbinds the same connection object that onCreate passed to bindService.
        mOwner.unbindService(mConnection);
    }

    /** Gets a configuration bundle from the runtime server.
     *
     * @param key - the configuration key
     * @return the Bundle for the key, or null if the server is not available
     **/
    public Bundle getConfigBundle(String key) {
        // Returns null both when no service is connected and when the remote call fails, so
        // callers cannot tell those cases apart.
        if (null != mService) {
            try {
                Log.d(TAG, "VRActivityDecorator::getConfigBundle, "
                        + "call IVRService_api1 getConfigBundle" + ": key = " + key);
                return mService.getConfigBundle(key);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
                return null;
            }
        }
        Log.w(TAG, "There is no runtime server.");
        return null;
    }

    /**
     * Returns the server's string for key, or null when no service is connected or the remote call
     * fails.
     */
    public String getConfigData(String key) {
        if (null != mService) {
            try {
                Log.d(TAG, "VRActivityDecorator::getConfigData, "
                        + "call IVRService_api1 getConfigData");
                return mService.getConfigData(key);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
                return null;
            }
        }
        Log.w(TAG, "There is no runtime server.");
        return null;
    }

    public void setListener(Listener listener) {
        // Throws NullPointerException on null, which keeps mListener non-null for every callback.
        Objects.requireNonNull(listener);
        mListener = listener;
    }

    // Reads maxWaveServerVersion from the package's meta-data.
    private int getRuntimeVersion(Context context, String pkgName) {
        // Stays 0 when the package is missing, has no meta-data or lacks the maxWaveServerVersion
        // key, because Bundle.getInt returns 0 for a missing key.
        int runtimeVer = 0;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            Bundle meta = appInfo.metaData;
            if (null != meta) {
                Set<String>keySets = meta.keySet();
                for (String key : keySets) {
                    // Logs every meta-data key as an int; getInt logs 0 for any value that is not
                    // an int.
                    Log.d(TAG, key + ": " + meta.getInt(key));
                }
                runtimeVer = meta.getInt("maxWaveServerVersion");
            } else {
                Log.w(TAG, "Can't get application info from " + pkgName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return runtimeVer;
    }

    /**
     * Returns 0 when the context is null, the package is not installed or its versionCode is 0.
     */
    private int getVersionCodeFromPackageInfo(Context context, String pkgName) {
        Log.d(TAG, "getVersionCodeFromPackageInfo()");
        int version = 0;
        if (null != context) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
                if (null != packageInfo && 0 != packageInfo.versionCode) {
                    version = packageInfo.versionCode;
                    Log.d(TAG, " getVersionCode: " + packageInfo.versionCode
                            + " FromPackageInfo: " + pkgName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "getVersionCodeFromPackageInfo() got ex = " + e.toString());
            }
        }

        return version;
    }

    /** Get the AssetFileDescriptor of the controller model of the given type.
     *
     * @param type  - Indicate the model type.
     * @return AssetFileDescriptor for modelsource
     */
    public AssetFileDescriptor getControllerModelFileDescriptor(int type) {
        AssetFileDescriptor descriptor;
        try {
            Log.d(TAG, "VRActivityDecorator::getControllerModelFileDescriptor "
                    + "call IVRService_api1 getExtension");
            // Like getConfigBundle, this answers null when no service is connected.
            if (null == mService) {
                return null;
            }
            // A null extension means the server offers no extension interface, and the method then
            // returns null instead of a descriptor.
            IVRServiceExtension_api1 extension = mService.getExtension_2();
            if (null == extension) {
                Log.w(TAG, mOwner.getPackageName()
                        + " can't get extension api to check server vrsion.");
                return null;
            }
            Log.d(TAG, "VRActivityDecorator::getControllerModelFileDescriptor "
                    + "call IVRServiceExtension_api1 "
                    + "getControllerModelFileDescriptor");
            descriptor = extension.getControllerModelFileDescriptor(type);
            return descriptor;
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Get the client configuration from the VR server.
     *
     * @return VRClientConfiguration for the configuration
     */
    public VRClientConfiguration getClientConfiguration() {
        // Unlike the other getters, this one returns a default-constructed configuration instead
        // of null when no service is connected or the call fails.
        try {
            Log.d(TAG, "call IVRService_api1 getClientConfiguration");
            if (null == mService) {
                return new VRClientConfiguration();
            }
            Bundle config = mService.getClientConfiguration(mToken);
            // The raw bundle from the server is turned into a configuration object by the
            // companion's from().
            return VRClientConfiguration.Companion.from(config);
        } catch (RemoteException e) {
            Log.e(TAG, "getClientConfiguration: remote is dead", e);
            return new VRClientConfiguration();
        }
    }

    /** Get compositor manager for VR Client via decorator.
     *
     * @return VRCompositorManager wrapping the server's compositor manager
     */
    public VRCompositorManager getCompositorManager() {
        try {
            Log.d(TAG, "call IVRService_api1 getCompositorManager");
            if (null == mService) {
                return null;
            }
            // The server's proxy is wrapped in a VRCompositorManager; null is returned when no
            // service is connected or the call fails.
            IVRCompositorManager compositorMgr = mService.getCompositorManager(mToken);
            return new VRCompositorManager(compositorMgr);
        } catch (RemoteException e) {
            Log.e(TAG, "getCompositorManager: remote is dead", e);
            return null;
        }
    }

    /**
     * Gets VR client.
     */
    public VRClient getVRClient() {
        // Null until the asynchronous bind started in onServiceConnected delivers a client.
        return mVRClient;
    }

    /** Get camera manager for VR Client via decorator.
     *
     * @return IVRCameraManager from the VR server
     */
    public IVRCameraManager getCameraManager() {
        try {
            Log.d(TAG, "call IVRService_api1 getCameraManager");
            if (null == mService) {
                return null;
            }
            // Returns the server's camera manager proxy for this token, or null when disconnected
            // or the call fails.
            return mService.getCameraManager(mToken);
        } catch (RemoteException e) {
            Log.e(TAG, "getCompositorManager: remote is dead", e);
            return null;
        }
    }

    /** Get asset manager for VR Client via decorator.
     *
     * @return IVRAssetManager from the VR server
     */
    public IVRAssetManager getAssetManager() {
        try {
            Log.d(TAG, "call IVRService_api1 getAssetManager");
            if (null == mService) {
                return null;
            }
            // Returns the server's asset manager proxy for this token, or null when disconnected
            // or the call fails.
            return mService.getAssetManager(mToken);
        } catch (RemoteException e) {
            Log.e(TAG, "remote is dead", e);
            return null;
        }
    }

    /** get the IBinder of requested plugin.
     *
     * @return the IBinder of requested plugin.
     */
    public IBinder getPluginModule(String pluginName) {
        try {
            Log.d(TAG, "call IVRService_api1 getPluginModule");
            if (null == mService) {
                return null;
            }
            // Returns the binder the server gives for pluginName, or null when disconnected or the
            // call fails.
            return mService.getPluginModule(mToken, pluginName);
        }catch (RemoteException e) {
            Log.e(TAG, "getPluginModule(" + pluginName + ") remote is dead", e);
            return null;
        }
    }

    /**
     * Synchronized on the decorator, the same monitor that updateOEMInternalBinder holds while
     * swapping the binder, so a binder swap and onResume's registration cannot interleave.
     */
    private synchronized void registerToOEM() {
        if (mOEMInternalBinder == null) {
            Log.w(TAG, "Invalid OEM binder");
            return;
        }

        // Get the VR server version.
        try {
            PackageInfo packageInfo = mOwner.getPackageManager().getPackageInfo(
                SERVICE_PACKAGE_NAME, 0);
            // Re-read on every registration; if the lookup fails, the previous value, possibly 0,
            // is kept.
            mServerVerCode = packageInfo.versionCode;
            Log.d(TAG, "service version " + mServerVerCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }

        try {
            // A server versionCode at or above OEM_TARGET_VERSION_2 selects registerClientLocked;
            // any lower value, including the initial 0, selects registerClient.
            if (mServerVerCode >= OEM_TARGET_VERSION_2) {
                mOEMInternalBinder.registerClientLocked(mCustomizedOEMClient);
                Log.d(TAG, "RegisterLocked to oem success");
            } else {
                mOEMInternalBinder.registerClient(mCustomizedOEMClient);
                Log.d(TAG, "Register to oem success");
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * This interface is used to send bitmap to OEM service.
     */
    public void sendScreenshot(Bitmap bitmap) {
        // Hands the bitmap to the OEM binder, typically in answer to onRequestScreenshot; it does
        // nothing until an OEM binder has been supplied.
        if (mOEMInternalBinder == null) {
            Log.w(TAG, "Invalid OEM binder");
            return;
        }

        try {
            mOEMInternalBinder.setScreenshotBitmap(bitmap);
            Log.d(TAG, "Send screenshot success");
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Returns true only when the package is found and carries FLAG_SYSTEM; a null name or a failed
     * lookup gives false.
     */
    private boolean isSystemApp(String pkgname) {
        if (pkgname == null) {
            return false;
        }

        ApplicationInfo appInfo = null;
        try {
            appInfo = mOwner.getPackageManager().getApplicationInfo(
                pkgname, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (appInfo == null) {
            return false;
        }

        // Masks out the single FLAG_SYSTEM bit, so the other application flags do not affect the
        // result.
        if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
            Log.d(TAG, "package " + pkgname + " is installed as system app");
            return true;
        }

        return false;
    }

    public void onNativeReady() {
        Log.d(TAG, "onNativeReady");
        // Posts to the UI thread so that the listener's onNativeReady always runs there, whatever
        // thread calls this method.
        mOwner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListener.onNativeReady();
            }
        });
    }

    private void connectVRClient() {
        // The consumer stores the client and then notifies the listener, so getVRClient is
        // non-null by the time onConnected runs.
        VRClient.bindAsync(mOwner).thenAccept(new Consumer<VRClient>() {
            @Override
            public void accept(VRClient client) {
                Log.i(TAG, "VRClient connected: " + client);
                mVRClient = client;
                mListener.onConnected();
            }
        });
    }
}
