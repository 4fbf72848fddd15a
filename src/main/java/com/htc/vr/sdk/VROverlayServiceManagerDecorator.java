/*
 * Connects one Android activity to a remote overlay service and carries data both ways. onCreate
 * binds the service and sets mContextId. Later lifecycle, button, ray and mode events are
 * forwarded to the service proxy. The service in turn calls the Binder callback
 * mOverlayActivityCallback, which creates, draws, poses and shows overlays through VRPlatform
 * native calls keyed by mContextId. mActivityStatus is the shared lifecycle state:
 * triggerClientReady registers the callback, builds mOverlaySurfaces, pushes the first loading
 * frame and the gaze, then marks the activity render-ready, and pause tears the surfaces and gaze
 * down again. onCreate must run before any other method, since it sets mOwner, mContextId,
 * mInflater and mRebindConn.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.htc.vr.R;
import com.htc.vr.sdk.overlay.IVROverlayActivityCallback;
import com.htc.vr.sdk.overlay.IVROverlayServiceManager;
import com.htc.vr.sdk.overlay.IVRPassThroughOverlayApi;
import com.htc.vr.sdk.overlay.ImageSlider;
import com.htc.vr.sdk.overlay.OverlaySurfaces;
import com.htc.vr.sdk.overlay.VROverlayError;
import com.htc.vr.sdk.util.BitmapUsage;
import com.htc.vr.sdk.util.CustomizeHandler;
import com.htc.vr.sdk.util.ServiceRebindableConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VROverlayServiceManagerDecorator extends VRServiceConnectorDecorator {
    private static final String TAG = "VROverlaySMD";

    /**
     * Static, so every instance of the class shares this one list.
     */
    protected static List<Bitmap> mGazeAnimation = new ArrayList<Bitmap>();
    /**
     * Assigned in onCreate, and onDestroy calls unbindService on it, so onDestroy depends on
     * onCreate having run first.
     */
    private ServiceRebindableConnection mRebindConn = null;

    /**
     * Lifecycle state as the overlay code sees it. It starts as UNKNOWN, becomes ONRESUME on
     * activity resume, ONRENDERREADY once triggerClientReady finishes, then ONPAUSE or ONDESTROY.
     * The is* queries below read it, and so do binder calls coming from the service.
     */
    private enum ActivityStatus {
        ACTIVITY_ONRESUME,
        ACTIVITY_ONRENDERREADY,
        ACTIVITY_ONPAUSE,
        ACTIVITY_ONDESTROY,
        ACTIVITY_UNKNOWN,
    }

    /**
     * Proxy to the remote service. It is null until onServiceConnected and again after
     * onServiceDisconnected. Every forwarding method checks for null and silently drops the event
     * while there is no connection.
     */
    private IVROverlayServiceManager mOverlayServiceManager;
    /**
     * Read only in onVROverlayResume, and only to log when it or its overlay attribute is missing.
     */
    private VRConfigServiceConnector mConfigConnector;

    private ViewGroup mGazeRoot;
    private LayoutInflater mInflater;
    private ProgressBar mGaze;
    private ImageSlider mImageSlider;

    /**
     * Each frame period is the ms field plus the ns field. At 75 Hz, 13 ms + 333333 ns = 13.333 ms
     * ≈ 1/75 s. At 60 Hz, 16 ms + 666666 ns = 16.667 ms ≈ 1/60 s.
     */
    private int mImageSliderIndexMax75Hz = 100;
    private int mImageSlideMs75Hz = 13;
    private int mImageSlideNs75Hz = 333333;
    private int mImageSliderIndexMax60Hz = 80;
    private int mImageSlideMs60Hz = 16;
    private int mImageSlideNs60Hz = 666666;
    /**
     * Starts with the 75 Hz timing. setImageSliderFps replaces it only when it finds a display to
     * check.
     */
    private int mImageSlideMs = mImageSlideMs75Hz;
    private int mImageSlideNs = mImageSlideNs75Hz;

    /**
     * Cached copies of the latest mode values. The callback returns them to the service on
     * request. Both stay at 1 until onInteractionModeChange or onGazeTriggerChange sets them.
     */
    private int mInteractionMode = 1;
    private int mGazeTriggerType = 1;

    /**
     * Created in triggerClientReady, then quit and set to null in onVRActivityPause. Every user
     * checks it for null, because the service can call in before creation or after teardown.
     */
    private OverlaySurfaces mOverlaySurfaces;
    /**
     * Surfaces registered under mGazeOverlayId. Only initGaze assigns them and only releaseGaze
     * clears them; drawGaze draws into element 0.
     */
    private Surface[] mGazeSurfaces;

    /**
     * Fetched again from the service on every onPassThroughStatusChanged call, so it reflects
     * whatever the service currently offers.
     */
    private IVRPassThroughOverlayApi mVRPassThroughOverlayApi;

    private CustomizeHandler mMainThreadHandler = new CustomizeHandler();

    /**
     * Identity key of the owner activity, passed to almost every native call so native state is
     * kept per activity. It is 0 before onCreate and is reset to 0 in onDestroy.
     */
    private int mContextId = 0;

    public VROverlayServiceManagerDecorator() {
        super();
    }

    /**
     * Same as the no-argument constructor, plus the config connector that onVROverlayResume
     * checks.
     */
    public VROverlayServiceManagerDecorator(VRConfigServiceConnector configConnector) {
        super();
        mConfigConnector = configConnector;
    }

    /**
     * Logs nothing until onCreate has set mOwner.
     */
    private void printActivityStatus(String tag) {
        if (mOwner != null) {
            Log.d(TAG, tag + " Activity Statue = " + mActivityStatus);
        }
    }

    private ActivityStatus mActivityStatus = ActivityStatus.ACTIVITY_UNKNOWN;

    /**
     * True only after onDestroy has run on an activity that went through onCreate. Draw calls use
     * it to reject bitmaps once the activity is gone.
     */
    public boolean isDestroyed() {
        if (mOwner != null) {
            if (mActivityStatus == ActivityStatus.ACTIVITY_ONDESTROY) {
                return true;
            }
        }
        return false;
    }

    public boolean isResumed() {
        if (mOwner != null) {
            // Render-ready follows resume, so a rendering activity is resumed too.
            if (mActivityStatus == ActivityStatus.ACTIVITY_ONRESUME
                    || mActivityStatus == ActivityStatus.ACTIVITY_ONRENDERREADY) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only between the end of triggerClientReady and the next resume, pause or destroy.
     * onVRActivityResume resets the status to ONRESUME, so the surface methods stay closed until
     * triggerClientReady runs again.
     */
    public boolean isRenderReady() {
        if (mOwner != null) {
            if (mActivityStatus == ActivityStatus.ACTIVITY_ONRENDERREADY) {
                return true;
            }
        }
        return false;
    }


    /**
     * Binder callback handed to the service by registerCallback. Its methods run on binder
     * threads, not the main thread. Most of them pass mContextId plus the overlay id to a native
     * call and map the int result to VROverlayError via intToEnumType.
     */
    private final IVROverlayActivityCallback mOverlayActivityCallback = new IVROverlayActivityCallback.Stub() {
        // Accounts for the bitmaps currently being drawn. plusSize adds a bitmap's size and
        // returns it, isOverUsage gates drawing, and recycleAndMinusBitmap is later given that
        // same size.
        private BitmapUsage mBmpUsage = new BitmapUsage(0.25f);

        @Override
        public boolean isActivityDestroyed() throws RemoteException {
            boolean isDestroyed = isDestroyed();
            Log.d(TAG, "IVROverlayActivityCallback isActivityDestroyed " + isDestroyed);
            return isDestroyed;
        }

        @Override
        public boolean isActivityResumed() throws RemoteException {
            boolean isResumed = isResumed();
            Log.d(TAG, "IVROverlayActivityCallback isActivityResumed " + isResumed);
            return isResumed;
        }

        @Override
        public int genOverlay(int id) throws RemoteException {
            // Returns the native overlay id as is, so the service sees any native failure value
            // directly.
            int overlayId = VRPlatform.nativeCreateOverlay(mContextId, id);
            Log.d(TAG, "IVROverlayActivityCallback genOverlay()" + " id = " + overlayId);
            return overlayId;
        }

        @Override
        public int regenOverlay(int id, int serialNumber) throws RemoteException {
            printActivityStatus("regenOverlay()");
            // A result of -1 while the status is still render-ready is only logged; the value goes
            // back to the service unchanged.
            int overlayId = VRPlatform.nativeRecreateOverlay(mContextId, id, serialNumber);
            Log.d(TAG, "regenOverlay()" + " id = " + overlayId);
            if (overlayId == -1 && isRenderReady()) {
                Log.d(TAG, "In this case, unity already suspend but VRActivity has not yet been "
                        + "notified");
            }
            return overlayId;
        }

        @Override
        public VROverlayError delOverlay(int overlayId) throws RemoteException {
            printActivityStatus("delOverlay()");
            VROverlayError res = VROverlayError.intToEnumType(VRPlatform.nativeDestroyOverlay(
                    mContextId, overlayId));
            return res;
        }

        public int getNextSerialNumber(int id) throws RemoteException {
            return VRPlatform.nativeGetNextSerialNumber(mContextId, id);
        }

        @Override
        public int getTaskCountInQueueVRActivity() throws RemoteException {
            return VRPlatform.nativeGetTotalCountInQueue(mContextId);
        }

        // Path of a bitmap: null returns OverlayUnavailable before any accounting. Otherwise the
        // size is counted first, so isOverUsage includes this bitmap. A destroyed activity,
        // over-usage or a native exception each remove the serial number from the native side
        // before returning an error. Every path after the null check ends in recycleAndMinusBitmap
        // with the size counted at the start, so the plus and the minus stay paired.
        public VROverlayError asyncDrawBitmapToVRActivity(int id, Bitmap bitmap, int serialNumber)
                throws RemoteException {
            if (bitmap == null) {
                return VROverlayError.OverlayUnavailable;
            }

            int bitmapSize = mBmpUsage.plusSize(bitmap);
            int res = VROverlayError.None.getValue();

            if (isDestroyed()) {
                Log.d(TAG, "isActivityDestroyed()");
                VRPlatform.nativeRemoveOverlaySerialNumber(mContextId, id, serialNumber);
                res = VROverlayError.OverlayUnavailable.getValue();
            } else if (mBmpUsage.isOverUsage()) {
                VRPlatform.nativeRemoveOverlaySerialNumber(mContextId, id, serialNumber);
                res = VROverlayError.OnLowMemory.getValue();
            } else {
                try {
                    // Passes serialNumber so the native side can match this draw against the
                    // number reserved through getNextSerialNumber.
                    res = VRPlatform.nativeWaitSetOverlay(mContextId, id, bitmap, serialNumber);
                } catch (Exception e) {
                    Log.d(TAG, "asyncDrawBitmapToVRActivity(id=" + id + ", serialNumber="
                            + serialNumber + ") e = " + e);
                    VRPlatform.nativeRemoveOverlaySerialNumber(mContextId, id, serialNumber);
                    res = VROverlayError.OverlayUnavailable.getValue();
                }
            }

            mBmpUsage.recycleAndMinusBitmap(bitmapSize, bitmap);

            VROverlayError error = VROverlayError.intToEnumType(res);
            return error;
        }

        // Synchronous counterpart of asyncDrawBitmapToVRActivity. It has no serial number, so
        // failure paths have nothing to remove, but the accounting pairs up the same way.
        @Override
        public VROverlayError drawBitmapToVRActivity(int id, Bitmap bitmap)
                throws RemoteException {
            if (bitmap == null) {
                return VROverlayError.OverlayUnavailable;
            }

            int bitmapSize = mBmpUsage.plusSize(bitmap);
            int res = VROverlayError.None.getValue();

            if (isDestroyed()) {
                Log.d(TAG, "isActivityDestroyed()");
                res = VROverlayError.OverlayUnavailable.getValue();
            } else if (mBmpUsage.isOverUsage()) {
                res = VROverlayError.OnLowMemory.getValue();
            } else {
                try {
                    res = VRPlatform.nativeSetOverlay(mContextId, id, bitmap);
                } catch (Exception e) {
                    Log.d(TAG, "drawBitmapToVRActivity(id=" + id + ") e = " + e);
                    res = VROverlayError.OverlayUnavailable.getValue();
                }
            }

            mBmpUsage.recycleAndMinusBitmap(bitmapSize, bitmap);

            VROverlayError error = VROverlayError.intToEnumType(res);
            return error;
        }

        // The dashboard methods below do no work and always report OverlayUnavailable, or 0 or
        // false for the non-error getters.
        @Override
        @Deprecated
        public VROverlayError asyncDrawBitmapToDashboard(Bitmap bitmap, int serialNumber)
                throws RemoteException {
            return VROverlayError.OverlayUnavailable;
        }

        @Override
        @Deprecated
        public VROverlayError drawBitmapToDashboard(Bitmap bitmap) throws RemoteException {
            return VROverlayError.OverlayUnavailable;
        }

        @Override
        @Deprecated
        public VROverlayError setDashboardPose(double[] pose) throws RemoteException {
            return VROverlayError.OverlayUnavailable;
        }

        // The blend color and alpha setters and getters pass straight through to native for this
        // activity's overlay id.
        @Override
        public VROverlayError setBlendOverlayColor(int id, float red, float green, float blue)
                throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayColor(mContextId, id, red,
                    green, blue));
        }

        @Override
        public float[] getBlendOverlayColor(int id) throws RemoteException {
            return VRPlatform.nativeGetOverlayColor(mContextId, id);
        }

        @Override
        public VROverlayError setBlendOverlayAlpha(int id, float alpha) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayAlpha(mContextId,
                    id, alpha));
        }

        @Override
        public float getBlendOverlayAlpha(int id) throws RemoteException {
            return VRPlatform.nativeGetOverlayAlpha(mContextId, id);
        }

        @Override
        public VROverlayError setOverlayPose(int id, double[] pose) throws RemoteException {
            // The three pose setters differ only in the native transform they pick: plain pose,
            // absolute transform, or transform relative to a tracked device. The pose array is
            // forwarded unchanged.
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayPose(mContextId, id,
                    pose));
        }

        @Override
        public VROverlayError setOverlayAbsolutePosition(int id, double[] pose)
                throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayTransformAbsolute(
                    mContextId, id, pose));
        }

        @Override
        public VROverlayError setOverlayFixedPosition(int id, double[] pose)
                throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform
                    .nativeSetOverlayTransformTrackedDeviceRelative(mContextId, id, pose));
        }

        @Override
        public float[] getOverlayFixedPosition(int id) throws RemoteException {
            return VRPlatform.nativeGetOverlayTransformTrackedDeviceRelative(mContextId, id);
        }

        @Override
        public int getOverlayTransformType(int id) throws RemoteException {
            return VRPlatform.nativeGetOverlayTransformType(mContextId, id);
        }

        @Override
        public VROverlayError showOverlay(int overlayId) throws RemoteException {
            printActivityStatus("showOverlay()");
            int res = VRPlatform.nativeShowOverlay(mContextId, overlayId);
            Log.d(TAG, "showOverlay()" + " id = " + overlayId + " res = " + res);
            VROverlayError error = VROverlayError.intToEnumType(res);
            return error;
        }

        @Override
        @Deprecated
        public VROverlayError showDashboard() throws RemoteException {
            return VROverlayError.OverlayUnavailable;
        }

        @Override
        public VROverlayError hideOverlay(int overlayId) throws RemoteException {
            printActivityStatus("hideOverlay()");
            int res = VRPlatform.nativeHideOverlay(mContextId, overlayId);
            Log.d(TAG, "hideOverlay()" + " id = " + overlayId + " res = " + res);
            VROverlayError error = VROverlayError.intToEnumType(res);
            return error;
        }

        @Override
        public boolean isOverlayShow(int overlayId) throws RemoteException {
            return VRPlatform.nativeIsOverlayShow(mContextId, overlayId);
        }

        // Unlike its neighbours, it passes no mContextId, so the duration is not tied to this
        // activity.
        @Override
        public VROverlayError setSystemOverlayDuration(int duration) {
            Log.d(TAG,
                    "IVROverlayActivityCallback setSystemOverlayDuration() duration = " + duration);
            VROverlayError error =
                    VROverlayError.intToEnumType(VRPlatform.nativeSetSystemOverlayDuration(duration));
            return error;
        }

        @Override
        @Deprecated
        public VROverlayError hideDashboard() throws RemoteException {
            return VROverlayError.OverlayUnavailable;
        }

        @Override
        public VROverlayError setOverlayFocus(boolean onFocus) throws RemoteException {
            Log.d(TAG, "IVROverlayActivityCallback setOverlayFocus(), focus = " + onFocus);
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayFocus(mContextId,
                    onFocus));
        }

        @Override
        public VROverlayError setShadowAlpha(float alpha) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetShadowAlpha(mContextId,
                    alpha));
        }

        @Override
        public VROverlayError setOverlaySize(int id, float scale) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlaySize(mContextId, id,
                    scale));
        }

        @Override
        public VROverlayError setOverlayWidth(int id, float width) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayWidth(mContextId, id,
                    width));
        }

        @Override
        public VROverlayError setOverlayHeight(int id, float height) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayHeight(mContextId, id,
                    height));
        }

        // Reports low memory either when tracked bitmaps exceed their budget or when heap use
        // exceeds 80% of the maximum. Example: total 200 MB, free 40 MB, max 200 MB gives (160 *
        // 100) / 200 = 80, which is not above 80, so the result is false; at 81 it is true.
        @Override
        public boolean isLowMemory() throws RemoteException {
            if (mBmpUsage.isOverUsage()) {
                return true;
            }

            int memUsage =
                    (int) Math.ceil((Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
                            .freeMemory()) * 100 / Runtime.getRuntime().maxMemory());

            int memThreshold = 80;
            boolean isLowMem = memUsage > memThreshold;
            Log.d(TAG, "isLowMemory() " + isLowMem);
            return isLowMem;
        }

        @Override
        public VROverlayError triggerRecenter() throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeResetZeroPose());
        }

        // Draws on the calling binder thread. Any exception from inflating or drawing is logged
        // and swallowed, so the service never sees it.
        public void setGazePercentage(int percent) throws RemoteException {
            try {
                drawGaze(percent);
            } catch (Exception e) {
                Log.d(TAG, "setGazePercentage() e = " + e);
            }
        }

        public VROverlayError setShowShadow(int id, boolean isShow) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetShowShadow(mContextId, id,
                    isShow));
        }

        public VROverlayError setShowGaze(int id, boolean isShow) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetShowGaze(mContextId, id,
                    isShow));
        }

        public int getInteractionMode() throws RemoteException {
            Log.d(TAG, "getInteractionMode");
            return mInteractionMode;
        }

        public int getGazeTriggerType() throws RemoteException {
            Log.d(TAG, "getGazeTriggerType");
            return mGazeTriggerType;
        }

        // Synchronized on the callback object, the same lock onVRActivityPause takes before it
        // quits mOverlaySurfaces. Returns null unless render-ready. Otherwise it registers the id
        // on first use and rebuilds a surface that is no longer valid by removing and re-adding
        // it. The final containsId check returns null if registration did not take.
        public synchronized Surface[] getOverlaySurface(int id) throws RemoteException {
            if (mOverlaySurfaces == null || !isRenderReady()) {
                return null;
            }

            Log.d(TAG, "getOverlaySurface mOverlaySurfaces.containsId(" + id + ") = "
                    + mOverlaySurfaces.containsId(id));

            if (!mOverlaySurfaces.containsId(id)) {
                mOverlaySurfaces.add(id);
            }

            if (! mOverlaySurfaces.isSurfaceValid(id)) {
                Log.d(TAG, "getOverlaySurface surface is invalid, re-generate surface.");
                mOverlaySurfaces.remove(id);
                mOverlaySurfaces.add(id);
            }

            Surface[] surfaces = mOverlaySurfaces.containsId(id) ?
                    mOverlaySurfaces.getSurface(id) : null;
            return surfaces;
        }

        // A no-op outside render-ready or without surfaces, matching getOverlaySurface.
        public synchronized void setOverlaySurfaceSize(int id, int width, int height)
                throws RemoteException {
            if (mOverlaySurfaces == null || !isRenderReady()) {
                return;
            }
            mOverlaySurfaces.setSurfaceSize(id, width, height);
        }

        // Removing an unknown id does nothing, and neither does any call made outside
        // render-ready.
        public synchronized void removeOverlaySurface(int id) throws RemoteException {
            if (mOverlaySurfaces == null || !isRenderReady()) {
                return;
            }

            if (mOverlaySurfaces.containsId(id)) {
                mOverlaySurfaces.remove(id);
            }
        }

        // Returns this client's build version code, so the service can tell which client it is
        // talking to.
        public synchronized int getClientVersion() throws RemoteException {
            return BuildConfig.VERSION_CODE;
        }

        public void setFadeOutEnable(int enable) {
            VRPlatform.setFadeOutEnableStatic(enable);
        }

        public int getFadeOutDuration() throws RemoteException {
            return VRPlatform.getFadeOutDuration(1);
        }

        // A non-null bundle always gets back a Bundle, which may be empty. A missing "action" key
        // reads as 0, so only an explicit 1000 puts the float array under "result".
        public Bundle getParameter(Bundle bundle) throws RemoteException {
            if (bundle == null)return null;

            Bundle result = new Bundle();

            int action = bundle.getInt("action");
            Log.d(TAG, "getParameter() bundle = " + bundle);

            // 1000: clipping plane boundary
            if (action == 1000) {
                float [] data = VRPlatform.nativeGetClippingPlaneBoundary(mContextId);
                Log.d(TAG, "getParameter() data = " + Arrays.toString(data));
                result.putFloatArray("result", data);
            }
            Log.d(TAG, "getParameter() result = " + result);
            return result;
        }

        // Dispatch on "action". 0 sets flags from an int, 1 sets a crop from a float array, 2
        // stores a surface pose with a long time under "data2", 3 sets pass-through status, 4
        // shows or hides the pass-through controller, and 5 sets the ray begin shift. Every action
        // needs "id", even 4 and 5, which never pass it on. Example: a bundle with id 7 and no
        // action reads action 0 and data 0, so it sets flags 0 on overlay 7.
        public VROverlayError setParameter(Bundle bundle) throws RemoteException {
            if (bundle == null)return VROverlayError.InvalidParameter;

            int action = bundle.getInt("action");
            Log.d(TAG, "setParameter() bundle = " + bundle);

            int id = bundle.getInt("id", -1);
            if (id == -1) {
                return VROverlayError.InvalidParameter;
            }

            if (action == 0) {
                int data = bundle.getInt("data");

                Log.d(TAG, "setParameter() flags = " + data);
                return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayFlags(mContextId,
                        id, data));
            } else if (action == 1) {
                float[] data = bundle.getFloatArray("data");
                if (data == null) {
                    return VROverlayError.InvalidParameter;
                }

                Log.d(TAG, "setParameter() data = " + Arrays.toString(data));
                return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayCrop(mContextId, id, data));
            } else if (action == 3) {
                int status = bundle.getInt("data");
                Log.d(TAG, "setParameter() status = " + status);
                return VROverlayError.intToEnumType(VRPlatform.nativeSetPassThroughOverlayServiceStatus(
                        mContextId, id, status));
            } else if (action == 4) {
                boolean show = bundle.getBoolean("data");
                Log.d(TAG, "setParameter() show = " + show);
                return VROverlayError.intToEnumType(VRPlatform.nativeSetShowPassThroughController(
                        mContextId, show));
            } else if (action == 5) {
                float shift = bundle.getFloat("data");
                Log.d(TAG, "setParameter() shift = " + shift);
                return VROverlayError.intToEnumType(VRPlatform.nativeSetPassThroughRayBeginShift(
                        mContextId, shift));
            } else if (action == 2) {
                float[] data = bundle.getFloatArray("data");
                if (data == null) {
                    return VROverlayError.InvalidParameter;
                }

                long time = bundle.getLong("data2");

                // Locked and null-checked like the surface methods, since pause may clear
                // mOverlaySurfaces.
                synchronized (this) {
                    if (mOverlaySurfaces != null && mOverlaySurfaces.containsId(id) && data != null) {
                        mOverlaySurfaces.setSurfacePose(id, data, time);
                    }
                }
                return VROverlayError.None;
            }

            // Only an unrecognized action reaches this return.
            return VROverlayError.RequestFailed;
        }

        @Deprecated
        public int getNextDashboardSerialNumber() throws RemoteException {
            return 0;
        }

        @Deprecated
        public boolean isDashboardShown() throws RemoteException {
            return false;
        }

        @Override
        @Deprecated
        public boolean isNativeDashboardCreated() throws RemoteException {
            return false;
        }
    };

    /**
     * Must run before everything else. It records the owner and its context id, binds the overlay
     * service through a rebindable connection, and caches the layout inflater that initGaze needs.
     */
    @Override
    public void onCreate(Activity owner, Bundle savedInstanceState) {
        super.onCreate(owner, savedInstanceState);

        mOwner = owner;
        // Derived from the activity object's identity, so it stays fixed for this activity
        // instance.
        mContextId = System.identityHashCode(mOwner);

        // getConnection supplies the ServiceConnection kept in mConnection; the wrapper itself is
        // also kept in mRebindConn to bind and unbind later.
        mConnection = (mRebindConn = new ServiceRebindableConnection("OverlayServiceManagerConnection") {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only stores the proxy. The callback is registered later in triggerClientReady,
                // not on connection.
                mOverlayServiceManager = IVROverlayServiceManager.Stub.asInterface(service);
                Log.d(TAG, "onServiceConnected() connected mOverlayServiceManager = "
                        + mOverlayServiceManager);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The callback is kept, so a later registerCallback hands it to a reconnected
                // service.
                mOverlayServiceManager = null;
                Log.d(TAG, "onServiceDisconnected() disconnected mOverlayActivityCallback");
            }

            @Override
            protected Intent getBindServiceIntent() {
                return new Intent().setClassName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME);
            }

            @Override
            protected Context getContext() {
                // Binding uses the owner activity as its context, so it is tied to that activity's
                // lifetime.
                return mOwner;
            }

        }).getConnection();
        mRebindConn.bindService();

        mInflater = (LayoutInflater) mOwner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Picks the display to measure: with an external display, the first one whose flags pass
     * isPublicPresentation; otherwise the window manager's default display. A rate above 70 Hz
     * takes the 75 Hz timing, so 72 Hz gives 75 Hz timing and 60 Hz gives 60 Hz timing. If no
     * display is found, mImageSlideMs and mImageSlideNs keep their current values.
     */
    private void setImageSliderFps(boolean hasExternalDisplay) {
        Log.d(TAG, "setImageSliderFps() hasExternalDisplay = " + hasExternalDisplay);
        // check display refresh rate
        Display display = null;
        if (hasExternalDisplay) {
            DisplayManager displayManager =
                    (DisplayManager) mOwner.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = displayManager.getDisplays();
            for (Display d : displays) {
                Log.d(TAG, "setImageSliderFps() d.getRefreshRate() = " + d.getRefreshRate());
                Log.d(TAG, "setImageSliderFps() isPublicPresentation() = "
                        + isPublicPresentation(d.getFlags()));
                if (isPublicPresentation(d.getFlags())) {
                    display = d;
                    Log.d(TAG, "setImageSliderFps() use external display");
                    break;
                }
            }
        } else {
            WindowManager mgr = (WindowManager) (mOwner.getSystemService(Context.WINDOW_SERVICE));
            if (mgr != null) {
                display = mgr.getDefaultDisplay();
            }
        }

        if (display != null) {
            if (display.getRefreshRate() > 70.0f) {
                // 75 Hz
                mImageSlideMs = mImageSlideMs75Hz;
                mImageSlideNs = mImageSlideNs75Hz;
                Log.d(TAG, "setImageSliderFps() Use display rate: 75hz");
            } else {
                // 60 Hz
                mImageSlideMs = mImageSlideMs60Hz;
                mImageSlideNs = mImageSlideNs60Hz;
                Log.d(TAG, "setImageSliderFps() Use display rate: 60hz");
            }
        } else {
            Log.d(TAG, "setImageSliderFps() Use default rate: 60hz");
        }
    }

    /**
     * Reads the integer meta-data "overlayMSAA" from the application's manifest, defaulting to 0,
     * and hands it to native. Any exception, such as an application with no meta-data bundle,
     * skips the native call and returns false. It returns true only when the native call was made.
     */
    private boolean setOverlayMSAAFromManifest() {
        int overlayMSAA = 0;
        if (mOwner != null) {
            try {
                ApplicationInfo info =
                        mOwner.getPackageManager().getApplicationInfo(mOwner.getPackageName(),
                                PackageManager.GET_META_DATA);
                overlayMSAA = info.metaData.getInt("overlayMSAA", 0);
                Log.d(TAG, "setOverlayMSAAFromManifest() overlayMSAA = " + overlayMSAA);
                VRPlatform.nativeSetOverlayMSAA(mContextId, overlayMSAA);
                return true;
            } catch (Exception e) {
                Log.w(TAG, "setOverlayMSAAFromManifest() Cannot find overlayMSAA e = " + e);
            }
        }
        return false;
    }

    /**
     * Sets the frame timing first, so the slider built next uses it. A slider exists only when
     * there are loading frames; with none, mImageSlider stays null and onHMDLostTracking does
     * nothing.
     */
    @Override
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        // check frame per second
        setImageSliderFps(hasExternalDisplay);

        Log.d(TAG, "onVrEnvironmentVerifyCompleted() load from oem_service");
        if (mLoadingAnimation.size() > 0) {
            mImageSlider = new ImageSlider(mOwner, mLoadingAnimation);
            mImageSlider.setSlideMs(mImageSlideMs);
            mImageSlider.setSlideNs(mImageSlideNs);

            mImageSlider.setOnDrawListener(new ImageSlider.OnDrawListener() {
                @Override
                public void onDraw(Bitmap bitmap) {
                    if (bitmap != null) {
                        // Every frame the slider draws goes to native as the current loading
                        // bitmap for this activity.
                        VRPlatform.nativeLoadingBitmap(mContextId, bitmap);
                    }
                }
            });

            mImageSlider.setOnErrorListener(new ImageSlider.OnErrorListener() {
                @Override
                public boolean onError() {
                    // Returns true in every state except render-ready.
                    return mActivityStatus != ActivityStatus.ACTIVITY_ONRENDERREADY;
                }
            });
        } else {
            Log.d(TAG, "onVrEnvironmentVerifyCompleted() mLoadingAnimation.size() = 0");
        }
    }

    /**
     * Overwrites any earlier render-ready status, which closes the callback's surface methods
     * until triggerClientReady runs again.
     */
    public void onVRActivityResume() {
        Log.d(TAG, "onVROverlayResume()");
        super.onVRActivityResume();
        mActivityStatus = ActivityStatus.ACTIVITY_ONRESUME;
    }

    /**
     * The status changes first, so binder calls arriving during teardown already fail the
     * render-ready checks. releaseGaze runs before the surfaces are nulled because it removes the
     * gaze id from mOverlaySurfaces.
     */
    public void onVRActivityPause() {
        Log.d(TAG, "onVROverlayPause()");
        mActivityStatus = ActivityStatus.ACTIVITY_ONPAUSE;
        super.onVRActivityPause();
        releaseGaze();

        // if needed, stop to create surface. Locked like the surface methods of the callback,
        // which the service calls on binder threads.
        synchronized (mOverlayActivityCallback) {
            if (mOverlaySurfaces != null) {
                mOverlaySurfaces.quit();
            }
            mOverlaySurfaces = null;
        }

        // if needed, stop image slider.
        if (mImageSlider != null) {
            mImageSlider.stop();
        }

        if (mOverlayServiceManager != null) {
            try {
                mOverlayServiceManager.onVROverlayPause();
            } catch (RemoteException e) {
                Log.d(TAG, "onVROverlayPause() e = " + e);
            }
        }
    }

    /**
     * The status is marked destroyed before anything else, so draw calls racing with teardown are
     * rejected. After unbinding, mContextId is 0, and any later native call from the callback
     * carries 0.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        mActivityStatus = ActivityStatus.ACTIVITY_ONDESTROY;
        super.onDestroy();
        if (mOverlayServiceManager != null) {
            try {
                mOverlayServiceManager.onVROverlayDestroy();
            } catch (RemoteException e) {
                Log.d(TAG, "onVROverlayDestroy() e = " + e);
            }
        }
        mRebindConn.unbindService();
        mContextId = 0;
    }

    /**
     * Converts the type with getNewEventType. An event is forwarded only when the service is
     * connected and both the new type and the id are known enums; anything else is dropped without
     * a log.
     */
    @Override
    public void onButtonEvent(int type, int id) {
        int newType = VREventType.getNewEventType(type);
        if (mOverlayServiceManager != null) {
            try {
                if (VREventType.contains(newType) && VRInputId.contains(id)) {
                    VREventType eventType = VREventType.intToEnum(newType);
                    VRInputId inputId = VRInputId.intToEnum(id);
                    Log.d(TAG, "onButtonEvent() eventType = " + eventType + "inputId = " + inputId);
                    mOverlayServiceManager.onButtonEvent(eventType, inputId);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "onButtonEvent() e = " + e);
            }
        }
    }

    /**
     * Known events go out as a typed device event. The raw type, id and value are then always sent
     * through onReceiveEvent while connected, including unknown ones, and that call uses the
     * original type, not the converted one.
     */
    @Override
    public void onButtonEvent(int type, int id, int value) {
        int newType = VREventType.getNewEventType(type);
        if (mOverlayServiceManager != null) {
            try {
                if (VREventType.contains(newType) && VRInputId.contains(id)) {
                    VREventType eventType = VREventType.intToEnum(newType);
                    VRInputId inputId = VRInputId.intToEnum(id);
                    Log.d(TAG, "onButtonEvent() eventType = " + eventType + " inputId = " + inputId);
                    mOverlayServiceManager.onButtonDeviceEvent(eventType, inputId, value);
                }
                Log.d(TAG, "onButtonEvent() type = " + type + " id = " + id);
                mOverlayServiceManager.onReceiveEvent(type, id, value);
            } catch (RemoteException e) {
                Log.d(TAG, "onButtonEvent() e = " + e);
            }
        }
    }

    @Override
    public void onRayEvent(int id, float x, float y, int delta) {
        if (mOverlayServiceManager != null) {
            try {
                mOverlayServiceManager.onRayEvent(id, x, y, delta);
            } catch (RemoteException e) {
                Log.d(TAG, "onRayEvent() e = " + e);
            }
        }
    }

    /**
     * The cached value is updated even when the service is disconnected, so getInteractionMode
     * still reports the latest mode.
     */
    @Override
    public void onInteractionModeChange(int mode) {
        Log.d(TAG, "onInteractionModeChange(), mode = " + mode);
        mInteractionMode = mode;
        if (mOverlayServiceManager != null) {
            try {
                mOverlayServiceManager.onInteractionModeChange(mode);
            } catch (RemoteException e) {
                Log.d(TAG, "onRayEvent() e = " + e);
            }
        }
    }

    @Override
    public void onGazeTriggerChange(int mode) {
        Log.d(TAG, "onGazeTriggerChange(), mode = " + mode);
        // Cached before forwarding for the same reason; getGazeTriggerType reads it.
        mGazeTriggerType = mode;
        if (mOverlayServiceManager != null) {
            try {
                mOverlayServiceManager.onGazeTriggerTypeChange(mode);
            } catch (RemoteException e) {
                Log.d(TAG, "onRayEvent() e = " + e);
            }
        }
    }

    /**
     * Returns true only when the service is connected, it provides a pass-through API, and the
     * status is 0 to 3. Any other status, such as 7, falls through the switch and returns false.
     * Exceptions from the remote calls are logged and also return false.
     */
    @Override
    public boolean onPassThroughStatusChanged(int status, boolean useThread) {
        boolean res = false;
        Log.d(TAG, "onPassThroughStatusChanged() status = " + status + " sync = " + useThread);
        try {
            if (mOverlayServiceManager != null) {
                mVRPassThroughOverlayApi = mOverlayServiceManager.getPassThroughCallback();
                Log.d(TAG, "onPassThroughStatusChanged() mVRPassThroughOverlayApi = "
                        + mVRPassThroughOverlayApi);
                if (mVRPassThroughOverlayApi != null) {
                    // 0: hide, 1: show, 2: start, 3: stop
                    switch (status) {
                        case 0:
                            mVRPassThroughOverlayApi.hide(useThread);
                            res = true;
                            break;
                        case 1:
                            mVRPassThroughOverlayApi.show(useThread);
                            res = true;
                            break;
                        case 2:
                            mVRPassThroughOverlayApi.start(useThread);
                            res = true;
                            break;
                        case 3:
                            mVRPassThroughOverlayApi.stop(useThread);
                            res = true;
                            break;
                    }
                } else {
                    Log.d(TAG, "onPassThroughStatusChanged() cannot find mVRPassThroughOverlayApi"
                            + ", the PassThrough overlay service is not installed");
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "onPassThroughStatusChanged() e = " + e);
        }
        Log.d(TAG, "onPassThroughStatusChanged() res = " + res);
        return res;
    }

    /**
     * Does nothing while the service is disconnected; the event is not queued for later.
     */
    @Override
    public void onOverlayShow(int id) {
        if (mOverlayServiceManager == null) {
            return;
        }

        Log.d(TAG, "onOverlayEvent() Activity_onResume");
        try {
            mOverlayServiceManager.onOverlayShow(id);
        } catch (RemoteException e) {
            Log.d(TAG, "onOverlayShow() e = " + e);
        }
    }

    @Override
    public void onOverlayDismiss(int id) {
        if (mOverlayServiceManager == null) {
            return;
        }

        Log.d(TAG, "onOverlayEvent() Activity_onPause");
        try {
            mOverlayServiceManager.onOverlayDismiss(id);
        } catch (RemoteException e) {
            Log.d(TAG, "onOverlayDismiss() e = " + e);
        }
    }

    public void notifyControlMode(int mode) {
    }

    /**
     * Ids that are not known VRInputId values are dropped.
     */
    @Override
    public void onDefaultTriggerIdChanged(int id) {
        Log.d(TAG, "onDefaultTriggerIdChanged() id = " + id);
        if (mOverlayServiceManager == null) {
            return;
        }

        try {
            if (VRInputId.contains(id)) {
                VRInputId inputId = VRInputId.intToEnum(id);
                Log.d(TAG, "onDefaultTriggerIdChanged() inputId = " + inputId);
                mOverlayServiceManager.onDefaultTriggerIdChanged(inputId);
            }
        } catch (RemoteException e) {
            Log.d(TAG, "onOverlayDismiss() e = " + e);
        }
    }

    /**
     * Sends the first loading frame to native, so a loading image exists before the slider
     * animates.
     */
    private void initLoading() {
        Log.d(TAG, "initLoading()");
        if (mLoadingAnimation.size() > 0) {
            Bitmap bitmap = mLoadingAnimation.get(0);
            if (bitmap != null) {
                VRPlatform.nativeLoadingBitmap(mContextId, bitmap);
            } else {
                Log.d(TAG, "initLoading() bitmap is null");
            }
        } else {
            Log.d(TAG, "initLoading() mLoadingAnimation.size() = 0");
        }
        Log.d(TAG, "initLoading() End");
    }

    /**
     * Key of the gaze overlay inside mOverlaySurfaces. initGaze registers it, and releaseGaze
     * removes it.
     */
    private final int mGazeOverlayId = 2;

    /**
     * Inflates the gaze layout again on every call, replacing mGazeRoot and mGaze, with progress
     * reset to 0. The size comes from measuring with spec 0, which is size 0 and mode UNSPECIFIED,
     * so the surface gets the layout's natural size.
     */
    private void initGaze() {
        mGazeRoot = (LinearLayout) mInflater.inflate(R.layout.gaze_layout, null);
        mGaze = (ProgressBar) mGazeRoot.findViewById(R.id.progressBar1);
        mGaze.setScaleX(1.0f);
        mGaze.setScaleY(1.0f);
        mGaze.setProgress(0);

        // The surface for the gaze overlay is created once per OverlaySurfaces instance; later
        // calls reuse it and only refresh the inflated view. Without surfaces there is none.
        if (mOverlaySurfaces != null && !mOverlaySurfaces.containsId(mGazeOverlayId)) {
            mGazeRoot.measure(View.MeasureSpec.makeMeasureSpec(0, 0),
                    View.MeasureSpec.makeMeasureSpec(0, 0));
            mOverlaySurfaces.add(mGazeOverlayId);
            mGazeSurfaces = mOverlaySurfaces.getSurface(mGazeOverlayId);
            mOverlaySurfaces.setSurfaceSize(mGazeOverlayId, mGazeRoot.getMeasuredWidth(),
                    mGazeRoot.getMeasuredHeight());
        }

    }

    /**
     * Removing the id means the next initGaze registers the gaze surface again and reassigns
     * mGazeSurfaces.
     */
    private void releaseGaze() {
        Log.d(TAG, "releaseGaze()");
        if (mOverlaySurfaces != null) {
            mOverlaySurfaces.remove(mGazeOverlayId);
        }
        mGazeSurfaces = null;
    }

    /**
     * Called with 0 from triggerClientReady and with service-supplied values from
     * setGazePercentage. The drawViewOnSurface result is ignored, so a failed draw leaves the
     * previous gaze frame in place.
     */
    private void drawGaze(int percent) {
        initGaze();

        // mGazeSurfaces is only assigned inside initGaze when the gaze id was not yet registered,
        // and releaseGaze sets it to null, so it is checked before it is indexed.
        if (mGaze != null && mGazeRoot != null && mGazeSurfaces != null && mGazeSurfaces[0] != null) {
            mGaze.setProgress(percent);
            drawViewOnSurface(mGazeSurfaces[0], mGazeRoot);
        } else {
            Log.d(TAG, "drawGaze() failed");
        }
    }


    /**
     * Synchronized on the decorator itself, like triggerClientReady and onHMDLostTracking. Without
     * a connected service it sends nothing. With one, it sends resume and then client-ready, in
     * that order.
     */
    public synchronized void onVROverlayResume() {
        Log.d(TAG, "onVROverlayResume() Begin");
        if (mOwner == null) {
            Log.d(TAG, "onVROverlayResume() mOwner = null !?");
            return;
        }

        Log.d(TAG, "onVROverlayResume() ActivityStatus = " + mActivityStatus);
        if (mOverlayServiceManager != null) {
            try {
                Log.d(TAG, "onVROverlayResume() registerCallback()");
                if (mConfigConnector != null) {
                    if (mConfigConnector.getOverlayAttribute() == null) {
                        Log.d(TAG, "onVROverlayResume() attribute = null !?");
                    }
                } else {
                    Log.d(TAG, "onVROverlayResume() mConfigConnector = null !?");
                }

                Log.d(TAG, "onVROverlayResume() onVROverlayResume()");
                mOverlayServiceManager.onVROverlayResume();

                Log.d(TAG, "onVROverlayResume() triggerClientReady()");
                mOverlayServiceManager.triggerClientReady();
            } catch (RemoteException e) {
                Log.d(TAG, "onVROverlayResume() e = " + e);
            }
        }
        Log.d(TAG, "triggerClientReady() End");
    }

    /**
     * Order matters here. The callback is registered before anything can be drawn. Surfaces exist
     * before drawGaze adds the gaze surface. The status becomes render-ready only at the end, so
     * the service's surface requests get null until loading and gaze are set up. If the
     * OverlaySurfaces constructor throws IllegalArgumentException, mOverlaySurfaces keeps its
     * previous value, null after a pause, and the gaze is not drawn.
     */
    public synchronized void triggerClientReady() {
        Log.d(TAG, "triggerClientReady() Begin");
        if (mOwner == null) {
            Log.d(TAG, "triggerClientReady() mOwner = null !?");
            return;
        }

        registerCallback();

        setOverlayMSAAFromManifest();

        try {
            mOverlaySurfaces = new OverlaySurfaces(mContextId);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "triggerClientReady() egl context is null !?");
        }

        initLoading();
        drawGaze(0);
        mActivityStatus = ActivityStatus.ACTIVITY_ONRENDERREADY;

        Log.d(TAG, "triggerClientReady() End");
    }

    /**
     * Losing tracking starts the loading animation and regaining it stops the animation. Both are
     * skipped when no slider was built.
     */
    public synchronized void onHMDLostTracking(boolean lostTracking) {
        Log.d(TAG, "onHMDLostTracking() tracking = " + lostTracking);
        if (mOwner == null) {
            Log.d(TAG, "onHMDLostTracking() mOwner = null !?");
            return;
        }

        if (lostTracking) {
            Log.d(TAG, "onHMDLostTracking() switch to loading");
            if (mImageSlider != null) {
                mImageSlider.start();
            }
        } else {
            Log.d(TAG, "onHMDLostTracking() switch to gaze");
            if (mImageSlider != null) {
                mImageSlider.stop();
            }
        }
    }

    /* OverlayView Interface */

    Bitmap getViewBitmap(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(0, 0),
                View.MeasureSpec.makeMeasureSpec(0, 0));

        // A view that measures 0 in either dimension has no bitmap.
        if (v.getMeasuredWidth() <= 0 || v.getMeasuredHeight() <= 0) {
            return null;
        }

        Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(),
                v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
        }

        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

        v.draw(c);

        return b;
    }

    /**
     * Measures and lays out the view at its natural size and draws it into a canvas that covers
     * the whole surface. Posting with unlockCanvasAndPost makes the frame visible. Failure to lock
     * or to post returns InvalidView; success returns None.
     */
    private VROverlayError drawViewOnSurface(Surface surface, View v) {
        if (v == null) {
            return VROverlayError.InvalidView;
        }
        if (surface == null) {
            return VROverlayError.InvalidView;
        }

        v.measure(View.MeasureSpec.makeMeasureSpec(0, 0),
                View.MeasureSpec.makeMeasureSpec(0, 0));

        if (v.getMeasuredWidth() <= 0 && v.getMeasuredHeight() <= 0) {
            return VROverlayError.InvalidView;
        }
        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
        }

        Canvas c = null;
        try {
            c = surface.lockCanvas(null);
        } catch (Exception e) {
            Log.w(TAG, "drawViewOnSurface() lockCanvas e = " + e);
            return VROverlayError.InvalidView;
        }

        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.draw(c);
        try {
            surface.unlockCanvasAndPost(c);
        } catch (Exception e) {
            Log.w(TAG, "drawViewOnSurface() unlockCanvasAndPost e = " + e);
            return VROverlayError.InvalidView;
        }
        return VROverlayError.None;
    }

    /* End OverlayView Interface */

    private void registerCallback() {
        if (mOverlayServiceManager != null) {
            try {
                Log.d(TAG, "registerCallback()");
                mOverlayServiceManager.registerCallbackVersion(BuildConfig.VERSION_NAME,
                        mOverlayActivityCallback);
            } catch (RemoteException e) {
                Log.d(TAG, "registerCallback() e = " + e);
            }
        }
    }

    // a presentation display that is not private
    private boolean isPublicPresentation(int flag) {
        // Both flag bits are masked and only "presentation set, private clear" passes. Flags with
        // PRESENTATION alone give true, PRESENTATION together with PRIVATE gives false, and 0
        // gives false.
        return (flag & (Display.FLAG_PRESENTATION | Display.FLAG_PRIVATE)) == Display.FLAG_PRESENTATION;
    }

}
