/*
 * Connects an activity to Android VR-mode and performance features and to a native performance
 * manager. The constructor initialises the native manager, triggerClientReady resumes it,
 * triggerClientPause pauses it and onVRActivityDestroy destroys it. Dialog behaviour for VR mode
 * comes from two config values, which setVrModeServiceAttribute reads after environment
 * verification or on resume, so setVrModeEnable uses whatever flags and texts were last loaded.
 * The other platform methods check the API level and device support before each call and report
 * success as a boolean. getCpuUsage keeps the previous /proc/stat sample between calls.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class VRVrModeService extends VRBaseServiceConnector {
    private final String TAG = "VRVrModeService";
    /**
     * Read from the "show_enable_notify" key; when true, a failed VR-mode request with the core
     * server installed shows a dialog.
     */
    private boolean mShowEnableNofity = false;
    /**
     * When true the dialog's OK button opens the VR listener settings; when false the dialog
     * message is replaced by navigate_to_vrhelper_context.
     */
    private boolean mNavigateToVRhelper = false;
    private boolean mAndroidVRModeEnabled = false;
    private String enableWaveVRServiceTextHintTitle = "";
    private String enableWaveVRServiceTextHintContent = "";
    private String navigate_to_vrhelper_context = "";
    /**
     * Previous aggregate CPU sample, null until the first getCpuUsage call.
     */
    private CpuStatus prevCpuStatus = null;

    public VRVrModeService(VRActivityDecorator decorator) {
        super.mDecorator = decorator;
        nativeInitVRPerformanceManager();
    }

    @Override
    public void onCreate(Activity activity, Bundle mBundle) {
        mOwner = activity;
    }

    @Override
    public void onVRActivityResume() {
        Log.d(TAG,"onVRActivityResume mBundle = " +  mBundle);
        // Config is applied on resume only when the inherited mBundle and the decorator are both
        // set.
        if(mBundle != null) {
            if(mDecorator != null){
                Log.i(TAG,"setVrModeServiceAttribute");
                setVrModeServiceAttribute();
            }else{
                Log.e(TAG,"decorator in NULL");
            }
        }
    }

    @Override
    public void onVrEnvironmentVerifyCompleted (boolean is_success) {
        super.onVrEnvironmentVerifyCompleted(is_success);
        setVrModeServiceAttribute();
    }

    private void setVrModeServiceAttribute() {
        try {
            String vrmode_service_config = getConfigValue("wavevr_service");
            Log.d(TAG,"wavevr_service_config = " + vrmode_service_config);
            if(vrmode_service_config != null && !vrmode_service_config.isEmpty()) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject = new JSONObject(vrmode_service_config);
                    // getBoolean throws on a missing or non-boolean key, and the catch leaves any
                    // flag not yet assigned at its earlier value, so a missing second key still
                    // leaves the first one updated.
                    mShowEnableNofity = jsonObject.getBoolean("show_enable_notify");
                    Log.d(TAG,"wavevr_service_config : show_enable_notify = " + mShowEnableNofity);
                    mNavigateToVRhelper = jsonObject.getBoolean("navigate_to_VR_helper");
                    Log.d(TAG,"wavevr_service_config : navigate_to_VR_helper = " + mNavigateToVRhelper);
                } catch (JSONException e) {
                    Log.w(TAG, "Parsing wavevr_service_config error : " + e);
                } catch (Exception e) {
                    Log.w(TAG, "Parsing wavevr_service_config error :" + e);
                }
            } else {
                Log.w(TAG,"wavevr_service_config is empty.");
            }

            String enableWaveVRServiceTextHint_config = getConfigValue("enableWaveVRServiceTextHint");
            if(enableWaveVRServiceTextHint_config != null && !enableWaveVRServiceTextHint_config.isEmpty()) {
                // The value holds three parts separated by "&&": title, content and the alternate
                // message, so "A&&B&&C" gives A, B and C. With fewer parts the index throws after
                // the earlier fields are set, and the outer catch logs it.
                enableWaveVRServiceTextHintTitle = enableWaveVRServiceTextHint_config.split("&&")[0];
                enableWaveVRServiceTextHintContent = enableWaveVRServiceTextHint_config.split("&&")[1];
                navigate_to_vrhelper_context = enableWaveVRServiceTextHint_config.split("&&")[2];
            } else {
                Log.w(TAG,"Can't find enableWaveVRServiceTextHint");
            }
        } catch (Exception e) {
            Log.w(TAG,"SetVrModeServiceAttribute fail : " + e);
        }
    }

    public boolean isVrModeEnabled() {
        return mAndroidVRModeEnabled;
    }

    public boolean setVrModeEnable(boolean enable) {

        // Becomes true only when the platform call returns without throwing; every failure path
        // leaves it false.
        boolean is_enable = false;
        if (Build.VERSION.SDK_INT >= 24){ // Target API level 24 or above
            boolean is_support_vr = mOwner.getPackageManager().hasSystemFeature(PackageManager.FEATURE_VR_MODE);
            if(!is_support_vr) {
                Log.w(TAG, "Failed to set VR mode: This platform don't support android vr");
                return false;
            }

            ComponentName vr_server = new ComponentName("com.htc.vr.core.server", "com.htc.vr.core.server.VRListenerService");
            try {
                // The listener component is fixed to the VRListenerService of the VR core server
                // package.
                mOwner.setVrModeEnabled(enable, vr_server);
                is_enable = true;
                if(enable){
                    mAndroidVRModeEnabled = true;
                }else{
                    mAndroidVRModeEnabled = false;
                }
                Log.i(TAG, "SetVrModeEnabled success :" + enable);
            } catch (PackageManager.NameNotFoundException e) {
                // The listener service is not enabled; check whether the VR core server is installed at all
                boolean oHas = false;
                // Scans every installed application for the core server package name to tell
                // "installed but not enabled" from "not installed".
                for(ApplicationInfo info : mOwner.getPackageManager().getInstalledApplications(0)) {
                    if (info.packageName.equals("com.htc.vr.core.server")) {
                        oHas = true;
                        break;
                    }
                }
                if(oHas) {
                    if(mShowEnableNofity) {
                        AlertDialog dialog = new AlertDialog.Builder(
                                new ContextThemeWrapper(mOwner, android.R.style.Theme_DeviceDefault_Light_Dialog))
                                .setTitle(enableWaveVRServiceTextHintTitle)
                                .setMessage(enableWaveVRServiceTextHintContent)
                                .setPositiveButton(android.R.string.ok ,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            if(mNavigateToVRhelper) {
                                                Log.d(TAG, "Navigate to VR helper services");
                                                Intent intent = new Intent("android.settings.VR_LISTENER_SETTINGS");
                                                mOwner.startActivity(intent);
                                            }
                                        }
                                    })
                                .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Log.d(TAG, "Canceled, force close activity from VRVrModeService.");
                                            mOwner.finish();
                                        }
                                    })
                                .create();
                        // Neither back nor outside taps dismiss the dialog, so the user must pick
                        // OK or cancel, and cancel finishes the activity.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);

                        if(!mNavigateToVRhelper) {
                            dialog.setMessage(navigate_to_vrhelper_context);
                        }

                        dialog.show();
                        // The message view is looked up after show(), once the dialog layout
                        // exists.
                        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
                        messageView.setTextSize(16);
                    }
                    Log.d(TAG, "VrModeEnable failed. To have a better VR experience, suggest to enable WaveVR service in VR helper services");
                    is_enable = false;
                } else {
                    Log.w(TAG, "Can't find any VRListenerService");
                    is_enable = false;
                }
            } catch (UnsupportedOperationException e) {
                Log.w(TAG, "Failed to set VR mode: " + e);
            } catch( Exception e){
                Log.w(TAG, "Failed to set VR mode:" + e.getMessage());
            }
        } else {
            Log.w(TAG, "Failed to set VR mode: setVrModeEnabled are not support Android SDK API level < 24 : " + Build.VERSION.SDK_INT );
        }

        return is_enable;
    }

    public boolean setSustainedPerformanceMode(boolean enable) {
        boolean is_enable = false;
        if (Build.VERSION.SDK_INT >= 24){ // Target API level 24 or above
            PowerManager pm = (PowerManager)mOwner.getSystemService(Context.POWER_SERVICE);
            // An unsupported device or a missing window returns false without changing anything.
            if (!pm.isSustainedPerformanceModeSupported()) {
                Log.d(TAG, "Sustained performance mode is not supported on this device.");
                return false;
            }
            Window window = mOwner.getWindow();
            if (window == null) {
                Log.w(TAG, "Activity does not have a window");
                return false;
            }

            window.setSustainedPerformanceMode(enable);
            is_enable = true;
            Log.d(TAG, "SetSustainedPerformanceMode success:" + enable);
        } else {
            Log.w(TAG, "setSustainedPerformanceMode are not support Android SDK API level < 24 : " + Build.VERSION.SDK_INT );
        }
        return is_enable;
    }

    public boolean setVrThread(int tid) {
        boolean ret = false;
        // setVrThread needs API 25; on older releases the method reports true without calling
        // anything.
        if (Build.VERSION.SDK_INT >= 25) {
            boolean is_support_vr = mOwner.getPackageManager().hasSystemFeature(PackageManager.FEATURE_VR_MODE);
            if (!is_support_vr) {
                Log.w(TAG, "Failed to setVrThread: This platform don't support android vr.");
                return false;
            }

            ActivityManager am = (ActivityManager) mOwner.getSystemService(Context.ACTIVITY_SERVICE);
            try {
                am.setVrThread(tid);
                Log.i(TAG, "Set Android VR thread : " + tid);
                ret = true;
            } catch (Exception e) {
                Log.w(TAG, "Set Android VR thread failed");
                Log.w(TAG, "Warning: " + e.getMessage());
            }
        } else {
            Log.w(TAG, "SetVrThread is not support under SDK version 25");
            ret = true;
        }
        return ret;
    }

    public int[] getExclusiveCores() {
        // The cores are only logged and the platform's array is returned as is.
        int[] excl_cores = Process.getExclusiveCores();
        if (excl_cores.length > 0) {
            Log.v(TAG, "HasExclusiveCores:" + excl_cores.length);
        }
        for (int i = 0; i < excl_cores.length; i++) {
            Log.v(TAG, "excl_cores : " + excl_cores[i]);
        }
        return excl_cores;
    }

    public float getCpuUsage() {
        try (BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")),1024)) {
            boolean done = false;
            int idletime = 0;
            int totaltime = 0;
            String load = null;
            // Reading stops at the first line not starting with "cpu" or once the aggregate line,
            // whose first token is exactly "cpu", has been parsed.
            while((load = localBufferedReader.readLine()) != null && !done && load.startsWith("cpu")) {
                String[] toks = load.split(" +");
                if(toks[0].equals("cpu")) {
                    // The total is the sum of the first seven counters (user, nice, system, idle,
                    // iowait, irq, softirq), and idle is the fourth.
                    totaltime = Integer.parseInt(toks[1]) + Integer.parseInt(toks[2]) + Integer.parseInt(toks[3]) +
                        Integer.parseInt(toks[4]) + Integer.parseInt(toks[5]) + Integer.parseInt(toks[6]) + Integer.parseInt(toks[7]);
                    idletime = Integer.parseInt(toks[4]);
                    done = true;
                }
            }

            localBufferedReader.close();

            float ret = -1;
            // The first call only stores a baseline and returns -1.
            if(prevCpuStatus == null) {
                prevCpuStatus = new CpuStatus();
                Log.d(TAG,"First time call getCurrentCPUusage()");
            } else {
                // Integer arithmetic on deltas: idle up 300 and total up 1000 gives 100 -
                // 30000/1000 = 70. If the total has not advanced, the division throws and the
                // catch returns 0.
                ret = 100 - (idletime - prevCpuStatus.idletime) * 100 / (totaltime - prevCpuStatus.totaltime);
            }

            prevCpuStatus.totaltime = totaltime;
            prevCpuStatus.idletime = idletime;

            return ret;
        } catch (Exception e) {
            Log.e(TAG,"getCurrentCPUusage : " + e);
        }
        return 0.0f;
    }

    private class CpuStatus {
        int totaltime;
        int idletime;
    }

    @Override
    public void triggerClientReady() {
        // Resumes the native manager that the constructor initialised.
        nativeResumeVRPerformanceManager();
    }

    public void triggerClientPause() {
        nativePauseVRPerformanceManager();
    }

    public void onVRActivityDestroy() {
        nativeDestroyVRPerformanceManager();
    }

    private native boolean nativeInitVRPerformanceManager();

    private native void nativeDestroyVRPerformanceManager();

    private native void nativeResumeVRPerformanceManager();

    private native void nativePauseVRPerformanceManager();
}
