/*
 * Collects the codes shared with the keyboard manager service (error results, service states,
 * controller button masks and mode flags) and resolves the explicit Intent used to reach that
 * service. Callers get null when no installed service answers the action, and they must handle
 * that before binding.
 */
package com.htc.vr.ime.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * The button and mode constants are single-bit masks meant to be ORed together.
 * CONTROLLER_BUTTON_MAX, 0x7F, is the seven button bits 0x01 through 0x40 combined.
 */
public class
        IMEServiceSetting {
    //ime management service setting
    private final static String ManagerServiceAction = "com.htc.vr.singleton.ime.manager.service";

    //return error code
    public static final int
            ERROR_NONE = 0,
            ERROR_BUSY = -1,
            ERROR_DISCONNECT_OVERLAY = -20,
            ERROR_CHARACTER_LIBRARY = -30,
            ERROR_INVALID_OPERATION = -40,
            ERROR_INVALID_PARAMETER = -50,
            ERROR_RE_SHOW_KEYBOARD = -60;

    //service state
    public static final int
            SERVICE_STATE_STARTING = 0,
            SERVICE_STATE_IDLE = 1,
            SERVICE_STATE_BUSY = 2,
            SERVICE_STATE_DRAWING = 3,
            SERVICE_STATE_ERROR = 4,
            SERVICE_STATE_DESTROY = 5;

    //controller buttons
    public static final int
            CONTROLLER_BUTTON_MIN = 0x00000000,
            CONTROLLER_BUTTON_MENU = 0x00000001,
            CONTROLLER_BUTTON_GRIP = 0x00000002,
            CONTROLLER_BUTTON_VOLUME_UP = 0x00000004,
            CONTROLLER_BUTTON_VOLUME_DOWN = 0x00000008,
            CONTROLLER_BUTTON_TOUCH_PAD = 0x00000010,
            CONTROLLER_BUTTON_TRIGGER = 0x00000020,
			CONTROLLER_BUTTON_BUMPER = 0x00000040,
            CONTROLLER_BUTTON_MAX = 0x0000007F,
            CONTROLLER_BUTTON_DEFAULT = 112;

    //extra mode flag
    public static final int
            MODE_FLAG_NO_HIDE_KEYBOARD = 0x00000001,
            MODE_FLAG_FIX_MOTION = 0x00000002,
            MODE_FLAG_AUTO_FIT_CAMERA = 0x00000004;

    /**
     * Asks PackageManager for services that handle the manager action. If any exist, it takes the
     * first match and returns a copy of the action Intent pinned to that package and class,
     * because Android rejects implicit Intents for bindService.
     */
    public static Intent getManagerServiceIntent(Context context) {
        PackageManager localPackageManager = context.getPackageManager();
        Intent boundIntent = new Intent(ManagerServiceAction);
        List<ResolveInfo> svcLst = localPackageManager.queryIntentServices(boundIntent, 0);
        if (null == svcLst || 0 == svcLst.size()) {
            return null;
        } else {
            // With several matches, the choice depends on the order that queryIntentServices
            // returns.
            ResolveInfo info = svcLst.get(0);
            String packageName = info.serviceInfo.packageName;
            String serviceName = info.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, serviceName);

            Intent newIntent = new Intent(boundIntent);
            newIntent.setComponent(component);
            return newIntent;
        }
    }
}
