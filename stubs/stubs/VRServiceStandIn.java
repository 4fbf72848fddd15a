// Stand-in for the VR runtime service of package com.htc.vr.core.server (.VRService): serves API
// level 1, keeps the registered client and its lifecycle state, answers configuration from a Bundle.
package stubs;

import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.htc.vr.core.IVRAssetManager;
import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.IVRClient_api1;
import com.htc.vr.core.IVRCompositorManager;
import com.htc.vr.core.IVRService;
import com.htc.vr.core.IVRServiceExtension_api1;
import com.htc.vr.core.IVRService_api1;

import java.util.ArrayList;
import java.util.List;

/**
 * getApi returns the one Api1 object for level 1 and null for any other level. Api1 logs each call
 * in order and mirrors the lifecycle in public flags: startServer reports serverReady with
 * externalDisplay and dimScreen, then passes the oem binder if set. unregisterClient forgets the
 * client only when it has the same binder. makeConnection keeps each pipe's read end and returns
 * its write end, whose descriptor number it records. A null config key gives a copy of the whole
 * bundle.
 */
public class VRServiceStandIn extends IVRService.Stub {
    public int minApi = 1;
    public int maxApi = 1;
    public final Api1 api1 = new Api1();

    @Override
    public int getMinApiVersion() {
        return minApi;
    }

    @Override
    public int getMaxApiVersion() {
        return maxApi;
    }

    @Override
    public IBinder getApi(int apiLevel) {
        return apiLevel == 1 ? api1 : null;
    }

    public static class Api1 extends IVRService_api1.Stub {
        /** Every call, in order, as "name" or "name(argument)". */
        public final List<String> calls = new ArrayList<>();
        /** The configuration the runtime holds: String values by key. */
        public final Bundle config = new Bundle();
        public boolean dimScreen = false;
        /** Whether the HMD is an external display of the device. */
        public boolean externalDisplay = false;
        public IVRClient_api1 client;
        public Bundle clientInfo;
        public boolean started;
        public boolean suspended;
        public boolean stopped;
        public boolean focused;
        /** The OEM service's binder, handed to the client once it is started. */
        public IBinder oem;
        public IVRServiceExtension_api1 extension;
        /** The runtime's asset manager, or null: the client then keeps its default input mapper. */
        public IVRAssetManager assetManager;
        /** The runtime's camera manager, or null: the client then drives the device camera itself. */
        public IVRCameraManager cameraManager;
        public final CompositorManagerStandIn compositorManager = new CompositorManagerStandIn();
        /** The runtime's connections handed to native code: the descriptors, and the runtime's ends. */
        public final List<Integer> connections = new ArrayList<>();
        public final List<ParcelFileDescriptor> connectionEnds = new ArrayList<>();

        private void call(String call) {
            synchronized (calls) {
                calls.add(call);
            }
        }

        @Override
        public String getApiVersion() {
            return "3.1.94";
        }

        @Override
        public void registerClient(IVRClient_api1 client, Bundle info) {
            call("registerClient");
            this.client = client;
            clientInfo = info;
        }

        @Override
        public void unregisterClient(IVRClient_api1 client) {
            call("unregisterClient");
            if (this.client != null && this.client.asBinder() == client.asBinder()) {
                this.client = null;
            }
        }

        @Override
        public void startServer(IVRClient_api1 client, boolean validate) throws RemoteException {
            call("startServer(" + validate + ")");
            started = true;
            stopped = false;
            client.serverReady(externalDisplay, dimScreen);
            if (oem != null) {
                client.updateOEMInternalBinder(oem);
            }
        }

        @Override
        public void stopServer(IVRClient_api1 client) {
            call("stopServer");
            started = false;
            stopped = true;
        }

        @Override
        public void resumeServer(IVRClient_api1 client) {
            call("resumeServer");
            suspended = false;
        }

        @Override
        public void suspendServer(IVRClient_api1 client) {
            call("suspendServer");
            suspended = true;
        }

        @Override
        public void notifyClientFocusd(IVRClient_api1 client, boolean focused) {
            call("notifyClientFocusd(" + focused + ")");
            this.focused = focused;
        }

        @Override
        public synchronized ParcelFileDescriptor makeConnection() throws RemoteException {
            try {
                ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                connectionEnds.add(pipe[0]);
                connections.add(pipe[1].getFd());
                return pipe[1];
            } catch (java.io.IOException e) {
                throw new RemoteException(e.toString());
            }
        }

        @Override
        public Bundle getConfigBundle(String key) {
            return key == null ? new Bundle(config) : config.getBundle(key);
        }

        @Override
        public String getConfigData(String key) {
            return config.getString(key);
        }

        @Override
        public IVRServiceExtension_api1 getExtension_2() {
            return extension;
        }

        @Override
        public Bundle getClientConfiguration(IVRClient_api1 client) {
            return null;
        }

        @Override
        public IVRCompositorManager getCompositorManager(IVRClient_api1 client) {
            return compositorManager;
        }

        @Override
        public IVRCameraManager getCameraManager(IVRClient_api1 client) {
            return cameraManager;
        }

        @Override
        public IVRAssetManager getAssetManager(IVRClient_api1 client) {
            return assetManager;
        }

        @Override
        public IBinder getPluginModule(IVRClient_api1 client, String name) {
            return null;
        }
    }
}
