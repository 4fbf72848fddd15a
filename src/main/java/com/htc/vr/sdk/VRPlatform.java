/*
 * Acts as the abstract platform layer behind a VR activity, relaying the host activity's
 * lifecycle, input and runtime callbacks to a set of service connectors and to native overlay,
 * screenshot and JNI-bridge code. The constructor builds the config, mirror-cast, VR-mode and
 * system-record connectors, but does not build mConnector, which must already be set when onCreate
 * initialises the native layers keyed by mContextId. Lifecycle calls fan out to the connectors in
 * a fixed order, and Android VR mode is switched on resume and off on pause only after
 * onVrEnvironmentVerifyCompleted has run. Static fields hold fade-out, loading-logo and
 * platform-type settings that every instance shares. Helpers parse JSON layout data for the
 * touch-dot plane and battery levels, match package signing certificates by SHA-1, and forward
 * screenshots to the decorator or save them to a file.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import com.htc.vr.sdk.overlay.VRPassThroughParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class VRPlatform implements VRPlatformInterface {

    private final String TAG = "VRPlatform";
    /**
     * Static, so one value is shared by every instance. It starts as "unknown", is returned by
     * getPlatformType, and is compared with "SVR" in onCreate to configure the viewport worker.
     */
    protected static String mVRPlatformType = "unknown";

    protected VRActivityDecorator mDecorator;

    private VRViewportWorker mViewWorker;
    private VRVrModeService mVrModeService = null;

    protected VRBaseServiceConnector mConnector = null;
    protected VRConfigServiceConnector mConfigServiceConnector = null;
    private VRMiracastConnector mMiracastConnector = null;
    private VRSystemRecordService mSystemRecordService = null;

    private AssetManager mAssetManager;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object.
     * dispatchTouchEvent posts the viewport worker to it, so the worker runs on that thread.
     */
    private Handler mViewportHandler = new Handler();

    public static final int MIRROR_SCREEN_STEREO = 0;
    public static final int MIRROR_SCREEN_MONO = 1;
    public static final int MIRROR_SCREEN_DISTORTED_MONO = 2;
    public static final int MIRROR_SCREEN_OFF = -1;

    public static final int MIRROR_USAGE_RECORD = 1;
    public static final int MIRROR_USAGE_CAST = 2;

    /**
     * Set once by onVrEnvironmentVerifyCompleted and never cleared. Until it is set, onResume and
     * onPause leave Android VR mode untouched.
     */
    private boolean mVrEnvironmentVerifyCompleted = false;
    /**
     * Guards the one-time native-ready work in triggerClientReady, so the decorator's
     * onNativeReady fires only on the first call.
     */
    private boolean mNativeSDKInited = false;

    protected Context mContext;
    /**
     * Identity hash of mContext, used as the key for this instance's native overlay calls.
     * onOverlayDestroy resets it to 0, and later native calls from this instance then pass 0.
     */
    protected int mContextId;

    /**
     * Request codes that are passed to the native screenshot request and come back in
     * onScreenshotResult. The code picks between handing the bitmap to the decorator (0) and
     * saving it as a PNG file (1).
     */
    private static final int REQUEST_SCREENSHOT_BITMAP = 0;
    private static final int REQUEST_SCREENSHOT_FILE = 1;

    public static final int FADEOUT_TYPE_CLOSEACTIVITY = 2;
    public static final int FADEOUT_TYPE_STARTACTIVITY = 1;
    /**
     * Static durations shared by all instances: mFadeOutDuration is returned for the
     * start-activity type, and mFadeOutDurationOEM for close-activity. Both start at 1, and
     * setFadeOutDuration only replaces them with values above 1.
     */
    private static int mFadeOutDuration = 1;
    private static int mFadeOutDurationOEM = 1;

    /**
     * Read from manifest meta-data in onCreate. While it is false, getFadeOutDuration returns 1
     * for every type and setFadeOutEnableStatic skips the native call.
     */
    private static boolean mFadeOutForceEnable = true;
    private static boolean mShowLoadingLogo = true;

    /**
     * Every connector receives the same decorator. mContextId is computed once, here, from the
     * context's identity. mConnector stays null after construction unless something assigns it
     * before onCreate.
     */
    public VRPlatform(Context context, VRActivityDecorator decorator) {
        mContext = context;
        mContextId = System.identityHashCode(mContext);
        Log.d(TAG, "VRPlatform() mContextId = " + mContextId);
        mDecorator = decorator;
        Log.d(TAG, "Constructor");
        mConfigServiceConnector = new VRConfigServiceConnector(mDecorator);
        mMiracastConnector = new VRMiracastConnector(mDecorator);
        mVrModeService = new VRVrModeService(mDecorator);
        mSystemRecordService = new VRSystemRecordService(mDecorator);
    }

    /**
     * When enabled, FADEOUT_TYPE_CLOSEACTIVITY (2) returns mFadeOutDurationOEM and every other
     * type returns mFadeOutDuration. For example, after setFadeOutDuration(2, 5),
     * getFadeOutDuration(2) gives 5 and getFadeOutDuration(1) still gives 1. When disabled, both
     * types give 1.
     */
    public static int getFadeOutDuration(int type) {
        if (mFadeOutForceEnable) {
            return (type == FADEOUT_TYPE_CLOSEACTIVITY) ? mFadeOutDurationOEM : mFadeOutDuration;
        } else {
            return 1;
        }
    }

    /**
     * Values of 1 or less are ignored. FADEOUT_TYPE_STARTACTIVITY updates the start duration, and
     * any other type, not only 2, updates the OEM duration. For example, setFadeOutDuration(1, 3)
     * sets mFadeOutDuration to 3, while setFadeOutDuration(1, 1) changes nothing.
     */
    public static void setFadeOutDuration(int type, int value) {
        if (value > 1) {
            if (type == FADEOUT_TYPE_STARTACTIVITY) {
                mFadeOutDuration = value;
            } else {
                mFadeOutDurationOEM = value;
            }
        }
    }

    /**
     * Both branches return mContext as it is, so the result is null only when no context was given
     * to the constructor.
     */
    protected Context getContext() {
        if (mContext != null) {
            return mContext;
        } else {
            return null;
        }
    }

    /**
     * The native overlay, screenshot and JNI-bridge setup runs only when mConnector is set, and it
     * runs after the connector's own onCreate. The other connectors and the viewport worker are
     * set up either way, and the two manifest settings are read last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.i(TAG, "[CheckPoint_B_1] onCreate");

        //mConnector must be created before onCreate
        if (mConnector != null) {
            mConnector.onCreate((Activity) mContext, savedInstanceState);

            mAssetManager = mContext.getAssets();
            // Passes the same identity hash that the constructor stored in mContextId, so the
            // native overlay state created here matches the key used by the later resume, pause
            // and destroy calls.
            nativeOverlayInit(mAssetManager, System.identityHashCode(mContext));

            // A window flagged FLAG_SECURE, or a missing window, reports true. The native
            // screenshot code is told of this before any screenshot is requested.
            boolean isSecured = getSecureState(mContext);
            nativeScreenshotInit(isSecured);

            nativeSetJniBridge();
        }

        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onCreate((Activity) mContext, savedInstanceState);
        }

        if (mMiracastConnector != null) {
            mMiracastConnector.onCreate((Activity) mContext, savedInstanceState);
        }

        if (mVrModeService != null) {
            mVrModeService.onCreate((Activity) mContext, savedInstanceState);
        }

        if (mSystemRecordService != null) {
            mSystemRecordService.onCreate((Activity) mContext, savedInstanceState);
        }

        // Built only once, even if onCreate runs again. The flag passed to the worker is true only
        // when the shared platform type equals "SVR".
        if (mViewWorker == null) {
            Display displayTarget = getTargetDisplay();
            mViewWorker = new VRViewportWorker(displayTarget, VRPlatform.getPlatformType().equals("SVR") ? true : false);
        }

        try {
            Context ccontext = mContext;
            PackageManager pm = ccontext.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(ccontext.getPackageName(), PackageManager.GET_META_DATA);
            // If the application has no meta-data bundle, metaData is null and getBoolean throws.
            // The catch then keeps the static default of true, and a missing key also yields true.
            mShowLoadingLogo = ai.metaData.getBoolean("loadingLogo", true);
        } catch (Exception ee) {
            Log.e(TAG, "Exception when read 'showLogoImage' meta-data from AndroidManifest.xml");
        }

        try {
            Context ccontext = mContext;
            PackageManager pm = ccontext.getPackageManager();
            ApplicationInfo ai = null;
            ai = pm.getApplicationInfo(ccontext.getPackageName(), PackageManager.GET_META_DATA);
            // Same read pattern as above. The value lands in a static field, so it changes
            // fade-out behaviour for every instance, not just this activity.
            mFadeOutForceEnable = ai.metaData.getBoolean("com.htc.vr.content.FadeOutEnable", true);
        } catch (Exception ee) {
            Log.d(TAG, "Exception when read 'FadeOutEnable' meta-data from AndroidManifest.xml");
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        int contextId = mContextId;
        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onVRActivityResume();
        }
        if (mMiracastConnector != null) {
            mMiracastConnector.onVRActivityResume();
        }
        if (mVrModeService != null) {
            mVrModeService.onVRActivityResume();
        }
        // VR mode is turned back on here only after environment verification has finished, so an
        // early resume does not enable it.
        if (mVrEnvironmentVerifyCompleted) {
            enableAndroidVrMode(true);
        }
        // The native overlay and JNI bridge resume after the connectors. onPause reverses this,
        // pausing them before the connectors.
        nativeOverlayOnResume(contextId);
        VRJniBridge.onVRActivityResume();
    }

    /**
     * Unlike onResume, mVrModeService gets no pause callback here. VR mode is switched off only
     * through enableAndroidVrMode, and only once verification has completed.
     */
    @Override
    public void onPause() {

        Log.d(TAG, "onPause");

        nativeOverlayOnPause(mContextId);
        VRJniBridge.onVRActivityPause();

        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onVRActivityPause();
        }

        if (mMiracastConnector != null) {
            mMiracastConnector.onVRActivityPause();
        }

        if (mVrEnvironmentVerifyCompleted) {
            enableAndroidVrMode(false);
        }
    }

    @Override
    public void onPostPause() {
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
    }

    /**
     * Ends the JNI bridge before notifying the connectors. mConnector and the native overlay are
     * not released here; onOverlayDestroy does that separately.
     */
    @Override
    public void onDestroy() {

        Log.d(TAG, "onDestroy");
        nativeEndJniBridge();

        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onDestroy();
        }

        if (mMiracastConnector != null) {
            mMiracastConnector.onDestroy();
        }

        if (mVrModeService != null) {
            mVrModeService.onVRActivityDestroy();
        }
        VRJniBridge.onVRActivityDestroy();
    }

    /**
     * Does nothing while mConnector is null. Otherwise it destroys the connector and then the
     * native overlay keyed by mContextId, and only after that clears the id to 0.
     */
    @Override
    public void onOverlayDestroy() {
        Log.d(TAG, "onOverlayDestroy");
        if (mConnector != null) {
            Log.d(TAG, "releasing mConnector");
            mConnector.onDestroy();
            Log.d(TAG, "releasing nativeOverlayOnDestroy");
            nativeOverlayOnDestroy(mContextId);
            mContextId = 0;
        }
        Log.d(TAG, "onOverlayDestroy End");
    }

    /**
     * The flag is set before VR mode is enabled, so every later onResume and onPause keeps
     * toggling VR mode. isEnable is forwarded unchanged to each connector in turn.
     */
    @Override
    public void onVrEnvironmentVerifyCompleted(boolean isEnable) {
        Log.i(TAG, "[CheckPoint_C] onVrEnvironmentVerifyCompleted");
        mVrEnvironmentVerifyCompleted = true;
        enableAndroidVrMode(true);

        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onVrEnvironmentVerifyCompleted(isEnable);
        }

        if (mMiracastConnector != null) {
            mMiracastConnector.onVrEnvironmentVerifyCompleted(isEnable);
        }

        if (mConnector != null) {
            mConnector.onVrEnvironmentVerifyCompleted(isEnable);
        }

        if (mVrModeService != null) {
            mVrModeService.onVrEnvironmentVerifyCompleted(isEnable);
        }
    }

    /**
     * Reports every key press as handled without acting on it. dispatchKeyEvent below does the
     * same for every key event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return true;
    }

    /**
     * Tracks touch points in the viewport worker. Down events register a point and run the worker
     * at once, move events update the registered points and schedule another run, and up or cancel
     * events stop pending runs and drop all points.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int pointerIndex = ev.getActionIndex();
        int pointerId = ev.getPointerId(pointerIndex);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Resynchronises when the worker's stored points disagree with the event. For
                // example, with one stored point, a second finger gives a count of 2 = 1 + 1 and
                // the stored point is kept. With no stored points, an event that already shows 2
                // pointers clears the store first.
                if (ev.getPointerCount() != mViewWorker.getTouchPointSize() + 1) {
                    mViewWorker.clearTouchPoint();
                }

                // Slot 0 holds the down position of the new pointer, and slot 1 starts as an empty
                // PointF at (0, 0).
                PointF[] p = new PointF[2];
                p[0] = new PointF(ev.getX(pointerIndex), ev.getY(pointerIndex));
                p[1] = new PointF();
                mViewWorker.addTouchPoint(pointerId, p);
                mViewportHandler.post(mViewWorker);
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Removing pending runs stops the worker from acting on a finished gesture.
                // Lifting any one finger clears every stored point, not only that finger's.
                mViewportHandler.removeCallbacks(mViewWorker);
                mViewWorker.clearTouchPoint();
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                int pointerCnt = ev.getPointerCount();
                // Only pointers the worker already holds are updated. Pointers it has no entry for
                // are skipped.
                for (int ptrIdx = 0; ptrIdx < pointerCnt; ++ptrIdx) {
                    int ptrId = ev.getPointerId(ptrIdx);
                    if (mViewWorker.getTouchPoint(ptrId) != null) {
                        float x = ev.getX(ptrIdx);
                        float y = ev.getY(ptrIdx);
                        mViewWorker.setMovePoint(ptrId, x, y);
                    }
                }

                // Each move event schedules one more run 300 ms later, and earlier pending runs
                // are not removed here. Only an up or cancel event removes them.
                mViewportHandler.postDelayed(mViewWorker, 300);
            }
            break;
        }
        // Every touch event is reported as consumed, whatever its action.
        return true;
    }

    @Override
    public void onConfigChanged(Bundle newConfig) {
        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onConfigChanged(newConfig);
        }

        if (mMiracastConnector != null) {
            mMiracastConnector.onConfigChanged(newConfig);
        }

        if (mVrModeService != null) {
            mVrModeService.onConfigChanged(newConfig);
        }
    }

    @Override
    public void setFadeOutEnable(int duration) {
        setFadeOutEnableStatic(duration);
    }

    /**
     * Durations of 0 or less are ignored. Otherwise the native fade-out runs only while the
     * manifest setting allows it; when it does not, the call just logs.
     */
    public static void setFadeOutEnableStatic(int duration) {
        if (duration > 0) {
            if (mFadeOutForceEnable) {
                nativeFadeOutEnable(duration, mFadeOutDuration);
            } else {
                Log.d("VRPlatform", "fade out animation disable");
            }
        }
    }

    /**
     * Prefers a presentation display whose name contains "Overlay" or "HDMI", taking the first
     * such match. With none, it falls back to the activity's default display, which requires
     * mContext to be an Activity.
     */
    private Display getTargetDisplay() {
        DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (displays.length > 0) {
            for (Display display : displays) {
                if (display.getName().contains("Overlay") || display.getName().contains("HDMI")) {
                    return display;
                }
            }
        }
        return ((Activity) mContext).getWindowManager().getDefaultDisplay();
    }

    public static String getPlatformType() {
        return mVRPlatformType;
    }

    /**
     * Input and overlay callbacks from here on are forwarded to mConnector and silently dropped
     * while it is null. The overload below also carries a controller id.
     */
    public void onButtonEvent(int buttonId, int action) {
        if (mConnector != null) {
            mConnector.onButtonEvent(buttonId, action);
        }
    }

    public void onButtonEvent(int buttonId, int action, int ctrlId) {
        if (mConnector != null) {
            mConnector.onButtonEvent(buttonId, action, ctrlId);
        }
    }

    public void onRayEvent(int id, float azimuth, float elevation, int buttons) {
        if (mConnector != null) {
            mConnector.onRayEvent(id, azimuth, elevation, buttons);
        }
    }

    public void onInteractionModeChange(int mode) {
        if (mConnector != null) {
            mConnector.onInteractionModeChange(mode);
        }
    }

    public void onGazeTriggerChange(int id) {
        if (mConnector != null) {
            mConnector.onGazeTriggerChange(id);
        }
    }

    public void onOverlayShow(int overlayId) {
        Log.d(TAG, "VRActivity::onOverlayShow(int overlayId) overlayId=" + overlayId);
        if (mConnector != null) {
            mConnector.onOverlayShow(overlayId);
        }
    }

    public void onOverlayDismiss(int overlayId) {
        Log.d(TAG, "VRActivity::onOverlayDismiss(int overlayId) overlayId=" + overlayId);
        if (mConnector != null) {
            mConnector.onOverlayDismiss(overlayId);
        }
    }

    public void onVROverlayResume() {
        Log.d(TAG, "onVROverlayResume()");

        if (mConnector != null) {
            mConnector.onVROverlayResume();
        }
    }

    /**
     * The base connector, config and mirror-cast connectors are told first. Then, on the first
     * call only, the native interaction mode is pushed and the decorator is told that native code
     * is ready. The VR-mode and record services are told last.
     */
    public void triggerClientReady() {
        Log.i(TAG, "[CheckPoint_F] triggerClientReady()");

        if (mConnector != null) {
            mConnector.triggerClientReady();
        }

        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.triggerClientReady();
        }

        if (mMiracastConnector != null) {
            mMiracastConnector.triggerClientReady();
        }

        if (mNativeSDKInited == false) {
            notifyInteractionMode();
            mNativeSDKInited = true;
            mDecorator.onNativeReady();
        }

        if (mVrModeService != null) {
            mVrModeService.triggerClientReady();
        }

        if (mSystemRecordService != null) {
            mSystemRecordService.triggerClientReady();
        }
    }

    /**
     * Maps a client pause onto mConnector's activity-pause callback. The config and mirror-cast
     * connectors are not notified here.
     */
    public void triggerClientPause() {
        Log.d(TAG, "triggerClientPause()");

        if (mConnector != null) {
            mConnector.onVRActivityPause();
        }

        if (mVrModeService != null) {
            mVrModeService.triggerClientPause();
        }

        if (mSystemRecordService != null) {
            mSystemRecordService.triggerClientPause();
        }
    }

    /**
     * Runtime-ready and render-ready below are forwarded only to the config connector.
     */
    public void onRuntimeReady() {
        Log.d(TAG, "onRuntimeReady()");

        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onRuntimeReady();
        }
    }

    public void onRenderReady() {
        Log.d(TAG, "onRenderReady()");

        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onRenderReady();
        }
    }

    public Bitmap createBitmapFromAssets(String name) {
        return getBitmapFromAsset(name);
    }

    /**
     * Returns null when the decorator has no descriptor for this id, or when reading it throws
     * IOException. Otherwise it returns the fileMap that ZipFileUtils builds from the descriptor's
     * stream.
     */
    public HashMap<String, byte[]> getControllerModel(int id) {
        AssetFileDescriptor fileDescriptor = mDecorator.getControllerModelFileDescriptor(id);
        if (fileDescriptor != null) {
            try {
                FileInputStream inputStream = fileDescriptor.createInputStream();

                ZipFileUtils zipFile = new ZipFileUtils(inputStream);

                return zipFile.fileMap;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }
        return null;
    }

    public void onHMDLostTracking(boolean isLost) {
        Log.d(TAG, "onHMDLostTracking()");

        if (mConnector != null) {
            mConnector.onHMDLostTracking(isLost);
        }
    }

    public void onDefaultTriggerIdChanged(int id) {
        if (mConnector != null) {
            mConnector.onDefaultTriggerIdChanged(id);
        }
    }

    /**
     * Returns the connector's answer, or false while mConnector is null.
     */
    public boolean onPassThroughStatusChanged(int id, boolean status) {
        if (mConnector != null) {
            return mConnector.onPassThroughStatusChanged(id, status);
        }
        return false;
    }

    /**
     * A missing asset surfaces as IOException and gives null. Try-with-resources closes the stream
     * on both paths.
     */
    private Bitmap getBitmapFromAsset(String strName) {
        AssetManager assetManager = mContext.getAssets();
        Bitmap bitmap = null;
        try (InputStream ims = assetManager.open(strName)) {
            // A stream that cannot be decoded yields null without an exception.
            bitmap = BitmapFactory.decodeStream(ims);
        } catch (IOException e) {
            Log.d(TAG, "getBitmapFromAsset() e = " + e);
            return null;
        }
        return bitmap;
    }

    /**
     * Computes the SHA-1 of each signing certificate as uppercase hex with no separators and
     * compares it case-insensitively with key. The result is true when any certificate matches,
     * and false when none match or the package is not installed.
     */
    public boolean checkSignature(String packageName, String key) {

        Boolean isdead = false;
        PackageManager pm = mContext.getPackageManager();

        try {
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = pi.signatures;
            // The loop continues after a match, so later certificates are still logged, but the
            // result stays true.
            for (Signature sig : signatures) {
                String sha1 = getSHA1(sig.toByteArray());
                Log.d("[MonitorHUD]", packageName + "'s' SHA1: " + sha1);
                Log.d("[MonitorHUD]", "Key: " + key);
                if (sha1.equalsIgnoreCase(key)) {
                    Log.d("[MonitorHUD]", "Signature SHA1 code match.");
                    isdead = true;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            isdead = false;
            Log.d("[MonitorHUD]", "App: " + packageName + " not found, disable monitor.");
        }

        return isdead;
    }

    private static String getSHA1(byte[] cert) {

        MessageDigest md = null;
        try {
            // Any installed provider of SHA-1 gives the same digest.
            md = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(cert);
        return bytesToHex(md.digest());
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first, so the output is twice the
     * input length. For example, byte 0xAF becomes 175, 175 >>> 4 = 10 gives 'A' and 175 & 0x0F =
     * 15 gives 'F', yielding "AF".
     */
    private static String bytesToHex(byte[] bytes) {

        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        final char[] hexChars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {

            // The mask stops sign extension. Without it, a negative byte such as -81 would shift
            // to an index far outside the 16-entry table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Reads the current interaction mode and gaze trigger type from native code and hands both to
     * mConnector. triggerClientReady calls it only on its first run.
     */
    private void notifyInteractionMode() {
        Log.d(TAG, "notifyInteractionMode()");
        if (mConnector != null) {
            mConnector.onInteractionModeChange(VRJniBridge.nativeGetInteractionMode());
            mConnector.onGazeTriggerChange(VRJniBridge.nativeGetGazeTriggerType());
        } else {
            Log.w(TAG, "The object of mConnector should not be null.");
        }
    }

    /**
     * An inner (non-static) class, so creating one needs an enclosing VRPlatform. Every field
     * stays 0 until ParseTDMPlaneInfoByArray fills it.
     */
    public class TouchDotMovingPlaneInfo {
        public float mCenterX = 0;
        public float mCenterY = 0;
        public float mCenterZ = 0;
        public float mRightX = 0;
        public float mRightY = 0;
        public float mRightZ = 0;
        public float mForwardX = 0;
        public float mForwardY = 0;
        public float mForwardZ = 0;
        public float mFloatingDistance = 0;
    }

    /**
     * Expects a JSON object with "center", "up" and "right" objects, each holding numeric x, y and
     * z, plus a top-level "FloatingDistance". JSONObject's getters throw on a missing key, and the
     * catch then returns null, so a partial result is never returned.
     */
    public TouchDotMovingPlaneInfo ParseTDMPlaneInfoByArray(byte[] tpiBuffer) {

        Log.d("VRPlatform", "Loading TouchDotMovingPlaneInfo start !!!");
        TouchDotMovingPlaneInfo touchDotMovingPlaneInfo = null;

        try {
            touchDotMovingPlaneInfo = new TouchDotMovingPlaneInfo();
            JSONObject jsontdplane = null;
            JSONObject jsoncenter = null;
            JSONObject jsonright = null;
            JSONObject jsonup = null;
            // Decodes the bytes with the platform default charset before parsing.
            String stringBuffer = new String(tpiBuffer);
            jsontdplane = new JSONObject(stringBuffer);
            jsoncenter = jsontdplane.getJSONObject("center");
            if (jsoncenter != null) {
                // Values are read as doubles and narrowed to float, so precision beyond float is
                // dropped.
                touchDotMovingPlaneInfo.mCenterX = (float) jsoncenter.getDouble("x");
                touchDotMovingPlaneInfo.mCenterY = (float) jsoncenter.getDouble("y");
                touchDotMovingPlaneInfo.mCenterZ = (float) jsoncenter.getDouble("z");
            } else {
                Log.w("VRPlatform", "Attribute center is not in this json file !!!");
                return null;
            }

            jsonup = jsontdplane.getJSONObject("up");
            if (jsonup != null) {
                touchDotMovingPlaneInfo.mForwardX = (float) jsonup.getDouble("x");
                touchDotMovingPlaneInfo.mForwardY = (float) jsonup.getDouble("y");
                touchDotMovingPlaneInfo.mForwardZ = (float) jsonup.getDouble("z");
            } else {
                Log.w("VRPlatform", "Attribute up is not in this json file !!!");
                return null;
            }

            jsonright = jsontdplane.getJSONObject("right");
            if (jsonright != null) {
                touchDotMovingPlaneInfo.mRightX = (float) jsonright.getDouble("x");
                touchDotMovingPlaneInfo.mRightY = (float) jsonright.getDouble("y");
                touchDotMovingPlaneInfo.mRightZ = (float) jsonright.getDouble("z");
            } else {
                Log.w("VRPlatform", "Attribute right is not in this json file !!!");
                return null;
            }

            touchDotMovingPlaneInfo.mFloatingDistance = (float) jsontdplane.getDouble("FloatingDistance");

            return touchDotMovingPlaneInfo;
        } catch (Exception e) {
            Log.e("VRPlatform", "[TDV] Exception fail: " + e);
            return null;
        }

    }

    /**
     * One battery level band: the min and max ratios read from a level entry, and the texture path
     * to show for it.
     */
    public class BatteryLevelInfo {

        public int mMinRatio = 0;
        public int mMaxRatio = 0;
        public String mTexturePath = "";
    }

    /**
     * Reads "LevelCount", then that many entries from the "BatteryLevel" array, each with "min",
     * "max" and "path". For example, a count of 3 with a 2-entry array throws on index 2 and
     * returns null. A 4-entry array with a count of 3 ignores the last entry.
     */
    public BatteryLevelInfo[] ParseBatteryLevelInfoByArray(byte[] blibuffer) {

        Log.d("VRPlatform", "Loading BatteryLevelInfo start !!!");
        BatteryLevelInfo[] batteryLevelInfo = null;

        try {
            JSONObject jsontbatterylevelinfo = null;
            JSONObject jsonlevelinfo = null;
            JSONArray jsonblArray = null;
            String stringBuffer = new String(blibuffer);

            jsontbatterylevelinfo = new JSONObject(stringBuffer);
            // A missing "LevelCount" throws and leads to null through the catch. A count of 0 or
            // less returns null before the array is read.
            int levelcount = jsontbatterylevelinfo.getInt("LevelCount");
            if (levelcount > 0) {
                batteryLevelInfo = new BatteryLevelInfo[levelcount];
            } else {
                Log.w("VRPlatform", "Attribute LevelCount is not in this json file or the value is zero !!!");
                return null;
            }

            jsonblArray = jsontbatterylevelinfo.getJSONArray("BatteryLevel");

            if (jsonblArray != null) {
                for (int j = 0; j < levelcount; j++) {
                    jsonlevelinfo = jsonblArray.getJSONObject(j);

                    if (jsonlevelinfo != null) {

                        batteryLevelInfo[j] = new BatteryLevelInfo();
                        batteryLevelInfo[j].mMinRatio = jsonlevelinfo.getInt("min");
                        batteryLevelInfo[j].mMaxRatio = jsonlevelinfo.getInt("max");
                        batteryLevelInfo[j].mTexturePath = jsonlevelinfo.getString("path");

                    } else {
                        Log.w("VRPlatform", "Get blInfo[" + j + "] is failure.");
                    }
                }
            } else {
                Log.w("VRPlatform", "Attribute blInfos is not in this json file or the value is zero !!!");
                return null;
            }

            return batteryLevelInfo;
        } catch (Exception e) {
            Log.e("VRPlatform", "[BLI] Exception fail: " + e);
            return null;
        }
    }

    /**
     * The mirror-cast connector is built in the constructor, so the callback is registered on it
     * directly.
     */
    @Override
    public void registerMirrorScreenSettingCallback(VRMiracastConnector.Callback callback) {
        mMiracastConnector.registerCallback(callback);
    }

    public static boolean showLoadingLogo() {
        return mShowLoadingLogo;
    }

    /**
     * The request runs asynchronously. The bitmap arrives later through onScreenshotResult with
     * request code 0 and is passed to the decorator.
     */
    @Override
    public boolean takeScreenshot(int cropMode) {
        return nativeTakeScreenshotAsync(REQUEST_SCREENSHOT_BITMAP, cropMode);
    }

    /**
     * Recording is delegated to the system-record service built in the constructor;
     * stopScreenRecord below ends it there.
     */
    @Override
    public boolean startScreenRecord(android.view.Surface surface, int cropMode) {
        return mSystemRecordService.startRecord(surface, cropMode);
    }

    @Override
    public void stopScreenRecord() {
        mSystemRecordService.stopRecord();
    }

    /**
     * Requests a screenshot with crop mode 0 whose result is saved as a PNG file instead of being
     * sent to the decorator.
     */
    protected boolean takeScreenshotForUT() {
        return nativeTakeScreenshotAsync(REQUEST_SCREENSHOT_FILE, 0);
    }

    /**
     * A null bitmap is ignored for both request codes, and request codes other than 0 and 1 do
     * nothing.
     */
    public void onScreenshotResult(int requestCode, Bitmap bitmap) {

        if (bitmap == null) {
            return;
        }

        if (requestCode == REQUEST_SCREENSHOT_BITMAP) {
            mDecorator.sendScreenshot(bitmap);

        } else if (requestCode == REQUEST_SCREENSHOT_FILE) {
            // Save the screenshot as a PNG under Pictures/Screenshots and announce it
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
            String dir = makeScreenshotsPath();
            // The name follows the pattern Screenshot_yyyyMMdd-HHmmss.png in the device's local
            // time, so two shots within the same second share a name.
            String filename = "Screenshot_" + simpleDateFormat.format(new Date()) + ".png";

            File file = new File(dir, filename);
            try {
                FileOutputStream fos = new FileOutputStream(file);
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (FileNotFoundException e) {
                Log.d(TAG, "File not found: " + e.getMessage());
                return;
            } catch (IOException e) {
                Log.d(TAG, "Error accessing file: " + e.getMessage());
                return;
            }
            // The broadcast is sent only once the file is written.
            Intent intent = new Intent("com.htc.ACTION_SCREENSHOT_SAVED");
            intent.setType("image/png");
            intent.putExtra("file_location", file.getPath());
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Returns the public Pictures directory plus "/Screenshots/", creating the folder when it is
     * missing. The result of mkdirs is not checked; if creation fails, the FileOutputStream in
     * onScreenshotResult throws FileNotFoundException and the result is dropped.
     */
    private String makeScreenshotsPath() {
        String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Screenshots/";

        File saveDir = new File(dir);
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }

        return dir;
    }

    private void enableAndroidVrMode(boolean bEnable) {
        // Android VR mode is only available from API 24 on
        if (Build.VERSION.SDK_INT >= 24) {
            mVrModeService.setVrModeEnable(bEnable);
        } else {
            Log.w(TAG, "Ignore enableAndroidVrMode call : Android SDK version < 24");
        }
    }

    /**
     * Requires the context to be an Activity. It returns true when the window carries FLAG_SECURE,
     * and also when there is no window at all.
     */
    private boolean getSecureState(Context context) {

        Activity contentActivity = (Activity) context;
        Window window = contentActivity.getWindow();
        if (window == null) {
            return true;
        }
        boolean windowSecure = ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) == WindowManager.LayoutParams.FLAG_SECURE);
        return windowSecure;

    }


    /**
     * The private natives are instance methods tied to this object's lifecycle. The public static
     * natives are keyed by a context id and usually an overlay id, so callers pass mContextId to
     * reach this instance's overlays.
     */
    private native int nativeOverlayInit(AssetManager assetManager, int contextId);

    public static native int nativeCreateOverlay(int contextId, int overlayId);

    public static native int nativeDestroyOverlay(int contextId, int overlayId);

    public static native boolean nativeIsOverlayShow(int contextId, int overlayId);

    public static native int nativeShowOverlay(int contextId, int overlayId);

    public static native int nativeHideOverlay(int contextId, int overlayId);

    public static native float nativeGetOverlayAlpha(int contextId, int overlayId);

    public static native int nativeSetOverlayAlpha(int contextId, int overlayId, float alpha);

    public static native float[] nativeGetOverlayColor(int contextId, int overlayId);

    public static native int nativeSetOverlayColor(int contextId, int overlayId, float r, float g, float b);

    public static native int nativeSetOverlayHeight(int contextId, int overlayId, float height);

    public static native int nativeSetOverlayWidth(int contextId, int overlayId, float width);

    public static native int nativeSetOverlaySize(int contextId, int overlayId, float size);

    public static native float[] nativeGetOverlayTransformTrackedDeviceRelative(int contextId, int overlayId);

    public static native int nativeSetOverlayTransformTrackedDeviceRelative(int contextId, int overlayId, double[] mat34Transform);

    public static native int nativeGetOverlayTransformType(int contextId, int overlayId);

    public static native int nativeSetOverlayTransformAbsolute(int contextId, int overlayId, double[] mat34Transform);

    public static native int nativeResetZeroPose();

    /**
     * Screenshot setup must run before nativeTakeScreenshotAsync; onCreate does this once
     * mConnector is set.
     */
    private native boolean nativeScreenshotInit(boolean isSecured);

    private native boolean nativeTakeScreenshotAsync(int requestCode, int cropMode);

    private native int nativeOverlayOnResume(int contextId);

    public static native int nativeRecreateOverlay(int contextId, int overlayId, int refreshFlag);

    private native int nativeOverlayOnPause(int contextId);

    private native int nativeOverlayOnDestroy(int contextId);

    public static native int nativeSetOverlay(int contextId, int overlayId, Bitmap mBitmap);

    public static native int nativeLoadingBitmap(int contextId, Bitmap mBitmap);

    public static native int nativeWaitSetOverlay(int contextId, int overlayId, Bitmap mBitmap, int seconds);

    public static native int nativeRecordBitmap(int contextId, Bitmap mBitmap, float brightness, float ipd, float fov);

    public static native int nativeSetShadowAlpha(int contextId, float shadowAlpha);

    public static native int nativeSetShowShadow(int contextId, int overlayId, boolean showShadow);

    public static native int nativeSetShowGaze(int contextId, int overlayId, boolean showGaze);

    public static native int nativeSetShowPassThroughController(int contextId, boolean showPassThroughController);

    private static native void nativeFadeOutEnable(int contextId, int duration);

    public static native int nativeSetOverlayFlags(int contextId, int overlayId, int flags);

    public static native int nativeSetOverlayFocus(int contextId, boolean isFocus);

    /**
     * onCreate sets the JNI bridge up and onDestroy ends it.
     */
    private native void nativeSetJniBridge();

    private native void nativeEndJniBridge();

    public static native int nativeSetOverlayPose(int contextId, int overlayId, double[] pose);

    public static native String nativeGetSetting(String key);

    public static native int nativeSetOverlayMSAA(int contextId, int overlayId);

    public static native float[] nativeGetClippingPlaneBoundary(int contextId);

    /**
     * Package-private, so only code in this package can call it.
     */
    static native void setViewportOffset(float xOffset, float yOffset, boolean offX);

    public static native void nativeScreenshotSetConfig(float ratio);

    /**
     * These natives push attribute objects built by the config connector down to native code.
     */
    public static native void nativeSetArmModel(VRConfigServiceConnector.ControllerArmModelAttribute attr);

    public static native void nativeSetControllerArmModeAttribute(float[] f, int type);

    public static native void nativeSetControllerArmModeAttributeClass(VRConfigServiceConnector.ControllerArmModelAttribute attr);

    public static native void nativeSetStencilMeshConfig(VRConfigServiceConnector.StencilMeshConfigAttribute attr);

    public static native void nativeSetControllerBeamAttribute(float[] f);

    public static native void nativeSetControllerBeamAttributeClass(VRConfigServiceConnector.ControllerBeamAttribute attr);

    public static native void nativeSetControllerPointAttribute(float[] f);

    public static native void nativeSetControllerPointAttributeClass(VRConfigServiceConnector.ControllerPointAttribute attr);

    public static native void nativeSetPerformanceAttribute(VRConfigServiceConnector.PerformanceConfigAttribute attr);
    public static native void nativeSetAdaptiveQualityAttribute(VRConfigServiceConnector.AdaptiveQualityAttribute attr);

    public static native void nativeSetWatchDogConfig(VRConfigServiceConnector.WatchDogConfig config);

    public static native void nativeSetControllerBeamStartColor(float r, float g, float b, float a);

    public static native void nativeSetControllerBeamWidth(float start_width, float end_width);

    public static native void nativeSetControllerTranslation(float x, float y, float z);

    public static native void nativeSetFoveationConfig(VRConfigServiceConnector.FoveationConfig config);

    public static native void nativeSetOverlayAttributeClass(VRConfigServiceConnector.OverlayAttribute attr);

    public static native int nativeSetOverlayEGLImage(int contextId, int overlayId, int texture, int width, int height, float[] uvtrans, long extensionTextureId);

    public static native int nativeSetBeamPolicy(int key, boolean enable);

    public static native int nativeSetOverlayCrop(int contextId, int overlayId, float[] crop);

    public static native void nativeSetBoundaryBlurConfig(boolean enable);

    public static native int nativeVirtualDisplayAdd(Surface surface, int width, int height);

    public static native void nativeVirtualDisplayRemove(int displayId);

    public static native int nativeSetSystemOverlayDuration(int duration);

    public static native int nativeSetPassThroughRayBeginShift(int key, float beam_shift);

    public static native int nativeSetPassThroughOverlayServiceStatus(int key, int controllerId, int action);

    public static native void nativeSetPassThroughAttribute(VRPassThroughParameter value);

    public static native void nativeSetBatteryShowHidePolicy(int time);

    public static native int nativeGetTotalCountInQueue(int key);

    /**
     * Takes two bitmaps plus alpha and fade-distance values for the floor and wall in a single
     * call.
     */
    public static native void nativeCustomizeChaperone(int key, Bitmap floorTextureBitmap, Bitmap wallTextureBitmap, float floor_alpha, float wall_alpha, float fade_distance);

    public static native int nativeGetNextSerialNumber(int key, int interval);

    public static native void nativeRemoveOverlaySerialNumber(int key, int procId, int SerialNumber);

}
