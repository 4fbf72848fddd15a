/*
 * Wraps another service connector and forwards each lifecycle, button, ray, overlay, tracking and
 * pass-through callback to it unchanged. When no wrapped connector is set, every call does nothing
 * and the pass-through callback reports false. A subclass that overrides a callback keeps the
 * wrapped connector informed only if it calls the super method.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ServiceConnection;
import android.os.Bundle;

public abstract class VRServiceConnectorDecorator extends VRBaseServiceConnector {
    private static final String TAG = "VRSCD";

    protected String SERVICE_PACKAGE_NAME = "com.htc.vr.core.server";
    /**
     * Built once from SERVICE_PACKAGE_NAME when the object is constructed, so assigning a new
     * package name afterwards does not change this class name.
     */
    protected String SERVICE_CLASS_NAME = SERVICE_PACKAGE_NAME + ".VROverlayServiceManager";

    /**
     * May be null, and every forwarding method checks it first.
     */
    protected VRBaseServiceConnector mServiceConnector;

    protected Activity mOwner;
    protected ServiceConnection mConnection;

    /**
     * Leaves mServiceConnector null, so all callbacks do nothing unless a subclass assigns it.
     */
    public VRServiceConnectorDecorator() {
    }

    public VRServiceConnectorDecorator(VRBaseServiceConnector connector) {
        mServiceConnector = connector;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        if (mServiceConnector != null) {
            mServiceConnector.onCreate(activity, savedInstanceState);
        }
    }

    @Override
    public void onVRActivityResume() {
        if (mServiceConnector != null) {
            mServiceConnector.onVRActivityResume();
        }
    }

    @Override
    public void onVRActivityPause() {
        if (mServiceConnector != null) {
            mServiceConnector.onVRActivityPause();
        }
    }

    @Override
    public void onDestroy() {
        if (mServiceConnector != null) {
            mServiceConnector.onDestroy();
        }
    }

    /**
     * The two button overloads forward separately: the wrapped connector receives whichever form
     * was called, with no conversion between them.
     */
    @Override
    public void onButtonEvent(int keyCode, int handId) {
        if (mServiceConnector != null) {
            mServiceConnector.onButtonEvent(keyCode, handId);
        }
    }

    @Override
    public void onButtonEvent(int vrKeyCode, int handId, int keyAction) {
        if (mServiceConnector != null) {
            mServiceConnector.onButtonEvent(vrKeyCode, handId, keyAction);
        }
    }

    @Override
    public void onRayEvent(int action, float x, float y, int toolType) {
        if (mServiceConnector != null) {
            mServiceConnector.onRayEvent(action, x, y, toolType);
        }
    }

    @Override
    public void onVROverlayResume() {
        if (mServiceConnector != null) {
            mServiceConnector.onVROverlayResume();
        }
    }

    @Override
    public void triggerClientReady() {
        if (mServiceConnector != null) {
            mServiceConnector.triggerClientReady();
        }
    }

    @Override
    public void onHMDLostTracking(boolean isTracking) {
        if (mServiceConnector != null) {
            mServiceConnector.onHMDLostTracking(isTracking);
        }
    }

    @Override
    public void onOverlayShow(int overlayType) {
        if (mServiceConnector != null) {
            mServiceConnector.onOverlayShow(overlayType);
        }
    }

    @Override
    public void onOverlayDismiss(int overlayType) {
        if (mServiceConnector != null) {
            mServiceConnector.onOverlayDismiss(overlayType);
        }
    }

    @Override
    public void onDefaultTriggerIdChanged(int triggerId) {
        if (mServiceConnector != null) {
            mServiceConnector.onDefaultTriggerIdChanged(triggerId);
        }
    }

    @Override
    public boolean onPassThroughStatusChanged(int type, boolean isEnabled) {
        if (mServiceConnector != null) {
            return mServiceConnector.onPassThroughStatusChanged(type, isEnabled);
        }
        // With nothing wrapped, the status change is reported as not handled.
        return false;
    }
}
