/*
 * Reads configuration strings, mostly JSON, through getConfigValue and, when that yields nothing,
 * through a bound IVRConfigService binder. It turns them into plain attribute objects and hands
 * each one to a VRPlatform native setter. onCreate binds the service and starts a private handler
 * thread. Resume and environment verification run the pre-render pass, triggerClientReady pushes
 * client-time settings and queues the virtual wall update, and onRenderReady sends the boundary
 * blur flag. mService and mServiceConnected are written by the connection callbacks and read on
 * both threads. Parse and IPC failures are logged and swallowed, so a bad key leaves that setting
 * unsent or at the defaults shown here.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.htc.vr.sdk.overlay.VRPassThroughParameter;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vive.wave.vr.oem.lib.IVRConfigService;

/**
 * Every push here is driven by VRBaseServiceConnector lifecycle callbacks. onCreate must run first
 * because it sets mOwner, mContextId and mHandler, which later callbacks dereference.
 */
public class VRConfigServiceConnector extends VRBaseServiceConnector {
    private static final String TAG = "VRConfigServiceConnector";

    /**
     * True only between onServiceConnected with a non-null binder and onServiceDisconnected or
     * onDestroy. Every IPC fallback checks it together with mService before touching the binder.
     */
    private boolean mServiceConnected = false;
    /** True from bindService in onCreate until onDestroy unbinds, connected or not. */
    private boolean mServiceBound = false;
    /**
     * Raw binder from the connection. Each user wraps it with IVRConfigService.Stub.asInterface at
     * the moment of the call rather than caching a proxy.
     */
    private IBinder mService = null;

    /**
     * Set only by the config-value path of setOverlayAttribute and returned by
     * getOverlayAttribute. It stays null until that path finds overlay_property, and the
     * OEM-service path does not store its result here.
     */
    private OverlayAttribute mOverlayAttribute = null;
    /**
     * Last parameter built by setPassThroughParameter. It is replaced only when a non-null,
     * non-empty passthrough_overlay_property reaches a successful VRPassThroughParameter
     * construction.
     */
    private VRPassThroughParameter mVRPassThroughParameter;

    /**
     * Identity hash of the owning activity, computed in onCreate and reset to 0 in onDestroy. It
     * is the first argument of the beam policy, virtual wall and recording indicator native calls.
     */
    private int mContextId = 0;
    /**
     * Handler on the thread started in onCreate; the virtual wall runnable is posted here. It is
     * null before onCreate, so posting from triggerClientReady or onServiceConnected depends on
     * onCreate having run.
     */
    Handler mHandler = null;

    /**
     * Set by triggerClientReady and cleared by the runnable only after a native update succeeds.
     * This lets a later post from onServiceConnected complete an update that first failed for lack
     * of a binder.
     */
    private boolean virtualWallNeedUpdate = false; //Flag to decide whether need to set virtualWall property

    /**
     * Android delivers these callbacks on the main thread, while the runnable they post runs on
     * mHandler's thread. As a result mService and mServiceConnected are shared between the two
     * threads.
     */
    public ServiceConnection serviceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "VRConfigServiceConnector bind oem-service : ServiceConnected");
            // A null binder leaves the connector unconnected, so every IPC fallback stays disabled
            // and no virtual wall retry is posted.
            if (service == null) {
                Log.e(TAG, "onServiceConnected bind oem-service : [Error] IBinder service is null");
            } else {
                mService = service;
                mServiceConnected = true;
                // Posting here retries the virtual wall update once a binder exists. If
                // triggerClientReady has not yet set virtualWallNeedUpdate, the runnable returns
                // at once.
                mHandler.post(mUpdateVirtualWall);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "VRConfigServiceConnector bind oem-service : ServiceDisconnected");
            // The binding itself is not released here. mServiceBound stays true so onDestroy still
            // unbinds, and Android may call onServiceConnected again if the service restarts.
            mService = null;
            mServiceConnected = false;
        }
    };

    /**
     * Only stores the decorator; the activity, context id and handler are set later in onCreate. A
     * null decorator makes setOverlayAttributeFromServer return false and setPassThroughParameter
     * return early.
     */
    public VRConfigServiceConnector(VRActivityDecorator decorator) {
        mDecorator = decorator;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "VRConfigServiceConnector onCreate");
        mOwner = activity;

        // identityHashCode is used rather than hashCode, so an overridden hashCode on the activity
        // cannot change the id.
        mContextId = System.identityHashCode(mOwner);

        // mServiceConnected is false on a fresh instance, so the bind normally happens. The check
        // skips it only when the connector is already connected as onCreate runs again.
        if (!mServiceConnected) {
            // Explicit component intent naming the OEM service package and class. BIND_AUTO_CREATE
            // starts the service if needed, and the VERSION extra passes this library's build
            // version to it.
            Intent serviceIntent = new Intent().setClassName("vive.wave.vr.oem", "vive.wave.vr.oem.data.config.VRConfigService");
            serviceIntent.putExtra("VERSION", BuildConfig.VERSION_NAME);
            mOwner.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
            mServiceBound = true;
            Log.d(TAG, "VRConfigServiceConnector bind oem-service : bindService");
        }

        String threadName = TAG + " Thread";
        // A new thread is started on every onCreate, and onDestroy quits its looper.
        HandlerThread ht = new HandlerThread(threadName);
        ht.start();
        mHandler = new Handler(ht.getLooper());
    }

    @Override
    public void onVRActivityResume() {
        Log.d(TAG, "onVRActivityResume mBundle = " + mBundle);

        // The pre-render pass runs on resume only once mBundle is set; otherwise resume pushes
        // nothing. onVrEnvironmentVerifyCompleted also runs the same pass.
        if (mBundle != null) {
            setConfigPreRenderReady();
        }
    }

    @Override
    public void onVRActivityPause() {
        Log.d(TAG, "onVRActivityPause");
    }

    @Override
    public void onDestroy() {

        // unbindService is called only while a binding is held, whether or not the service has
        // connected. Unbinding a connection that was never bound would throw
        // IllegalArgumentException.
        if (mServiceBound) {
            mOwner.unbindService(serviceConn);
            mServiceBound = false;
            mServiceConnected = false;
            Log.d(TAG, "unBind service.");
        }
        if(mHandler != null){
            // quitSafely lets messages that are already due, such as a queued virtual wall update,
            // finish, and drops later ones. mHandler itself is kept, so a post after this returns
            // false and does nothing.
            mHandler.getLooper().quitSafely();
        }

        mContextId = 0;
        Log.d(TAG, "onDestroy");
    }


    /**
     * Tries the config-value path: loading frames (only if none are cached), then controller
     * attributes, then overlay attributes. The loading result is overwritten and never affects the
     * return value. A false from setOverlayControllerAttribute returns at once; otherwise the
     * overlay result is returned. Example: controller settings succeed but overlay_property is
     * missing, giving false, so setConfigPreRenderReady falls back to the OEM service.
     */
    private boolean setOverlayAttributeFromServer() {
        boolean ret = false;

        // Without a decorator the whole config-value path is skipped, and the caller falls back to
        // the OEM service.
        if (mDecorator == null){
            return false;
        }

        try {
            // The size check keeps repeated pre-render passes, run on each resume or verification,
            // from appending the same frames again.
            if (mLoadingAnimation.size() == 0) {
                Log.d(TAG, "setOverlayAttributeFromServer() get loading animation from server.");
                ret = loadLoadingAnimationFromOem();
                Log.d(TAG, "setOverlayAttributeFromServer() mLoadingAnimation.length() = " + mLoadingAnimation.size());
                Log.d(TAG, "setOverlayAttributeFromServer() get loading animation from server " + (ret ? "done" : "not done"));
            }

            {
                Log.d(TAG, "setOverlayAttributeFromServer() setOverlayControllerAttribute from server.");
                ret = setOverlayControllerAttribute();
                Log.d(TAG, "setOverlayAttributeFromServer() setOverlayControllerAttribute " + (ret ? "done" : "not done"));

                // Returning here leaves overlay attributes unsent on this path. The OEM fallback
                // then sends both the controller and the overlay groups.
                if (false == ret) {
                    return ret;
                }

                Log.d(TAG, "setOverlayAttributeFromServer() setOverlayAttribute from server.");
                ret = setOverlayAttribute();
                Log.d(TAG, "setOverlayAttributeFromServer() setOverlayAttribute " + (ret ? "done" : "not done"));
            }

        } catch (Exception e) {
            Log.e(TAG, "setOverlayAttributeFromServer() Set overlay perproty error : " + e);
        }
        return ret;
    }

    /**
     * Expects a JSON object whose Loading key holds an array of Base64 image strings, and appends
     * one decoded bitmap per entry to mLoadingAnimation in array order. Returns false for a null
     * or empty value or malformed JSON. Frames added before a JSON error part-way through the
     * array stay in the list.
     */
    private boolean loadLoadingAnimationFromOem() {
        String loadingBitmapStr = getConfigValue("Loading");

        if (loadingBitmapStr!= null && loadingBitmapStr.isEmpty() ==  false) {
            try {
                JSONObject jsonToLoading = new JSONObject(loadingBitmapStr);
                JSONArray jsonArray = jsonToLoading.getJSONArray("Loading");
                Log.d(TAG, "setOverlayAttributeFromServer() jsonArray.length() = " + jsonArray.length());
                Bitmap bmp;
                for(int l = 0; l < jsonArray.length(); l++) {
                    // StringToBitMap returns null for an entry it cannot decode, and that null is
                    // appended as well.
                    bmp = VRConfigServiceConnector.StringToBitMap(jsonArray.getString(l));
                    mLoadingAnimation.add(bmp);
                }
            } catch (JSONException e) {
                Log.d(TAG, "setOverlayAttributeFromServer() e = " + e);
                return false;
            }
        } else {
            return false;
        }

        // True when at least one entry, null or not, was added.
        return (mLoadingAnimation.size() > 0);
    }

    /**
     * Fallback that reads the same controller and overlay keys over IPC. Both helpers catch their
     * own exceptions, so once the binder is connected this returns true even if nothing was
     * applied. It returns false when the service is not connected or an exception escapes.
     */
    private boolean setOverlayAttributeFromOem() {
        boolean ret = false;
        try {
            if (mServiceConnected && mService != null) {
                IVRConfigService oemService = IVRConfigService.Stub.asInterface(mService);

                {
                    Log.d(TAG, "setOverlayAttributeFromOem() setOverlayControllerAttribute from oem_service.");
                    setOverlayControllerAttribute(oemService);
                    Log.d(TAG, "setOverlayAttributeFromOem() done.");
                    Log.d(TAG, "setOverlayAttributeFromOem() setOverlayAttribute from oem_service.");
                    setOverlayAttribute(oemService);
                    Log.d(TAG, "setOverlayAttributeFromOem() done.");
                }
                ret = true;
            }
        }catch (Exception e) {
            Log.e(TAG, "setOverlayAttributeFromOem() Exception: " + e);
        }
        return ret;
    }

    /**
     * Pre-render pass. Overlay and controller settings come from config values or, failing that,
     * the OEM service. Then performance, adaptive quality, watchdog, foveation and stencil mesh
     * settings are pushed in that order, whatever the outcome above. Each step catches its own
     * errors, so one bad key does not stop the rest.
     */
    private void setConfigPreRenderReady() {
        Log.i(TAG, "[CheckPoint_C_0] setConfigPreRenderReady(): start");
        boolean get = setOverlayAttributeFromServer();
        if(get == false) {
            Log.d(TAG, "setConfigPreRenderReady() get attribute from server failed!");
            setOverlayAttributeFromOem();
        }
        setPerformanceAttribute();
        setAdaptiveQuailtyAttribute();
        setWatchDogConfig();
        setFoveationConfig();
        setStencilMeshConfig();
        Log.i(TAG, "[CheckPoint_C_1] setConfigPreRenderReady(): end");
    }

    @Override
    public void onVrEnvironmentVerifyCompleted(boolean valid){
        // The base class handles the result first. The pass below then runs whether valid is true
        // or false.
        super.onVrEnvironmentVerifyCompleted(valid);

        setConfigPreRenderReady();
    }

    /**
     * Pushes settings needed once the client is ready: passthrough, neck model offset and beam
     * policy. It then queues the virtual wall update and applies the fade-out durations. mHandler
     * must already exist, so this depends on onCreate having run.
     */
    @Override
    public void triggerClientReady() {
        Log.d(TAG, "triggerClientReady");
        setPassThroughParameter();
        setSetNeckModelOffset();
        setBeamPolicy();
        // Set before the post so the runnable sees a pending update. It stays set until a native
        // update succeeds.
        virtualWallNeedUpdate = true;
        mHandler.post(mUpdateVirtualWall); //update virtualWall property on the handler thread

        {//Get Fadeout duration for minimize, for OEM, or default.
            try{
                // Integer.valueOf throws NumberFormatException for a null or non-numeric value;
                // the catch then leaves this duration unset. Values of 0 or 1 are also ignored.
                // Example: "500" calls setFadeOutDuration(1, 500).
                int duration = Integer.valueOf(getConfigValue("fadeout_duration"));
                if(duration >1){
                    VRPlatform.setFadeOutDuration(1, duration);// 1: minimize fadeout duration
                }
            }catch(Exception ex){
                Log.d(TAG, "[FadeOut] can't get duration value from OEM service");
            }
            try{
                // The OEM-defined duration follows the same rule, read from its own key and sent
                // with mode 2. Either lookup can fail without affecting the other.
                int duration = Integer.valueOf(getConfigValue("fadeout_duration_OEM"));
                if(duration >1){
                    VRPlatform.setFadeOutDuration(2, duration);// 2: OEM define fadeout duration
                }
            }catch(Exception ex){
                Log.d(TAG, "[FadeOut] can't get duration(OEM) value from OEM service");
            }
        }
    }

    @Override
    public void onRuntimeReady() {
        Log.d(TAG, "onRuntimeReady()");
    }

    @Override
    public void onRenderReady() {
        // Only the boundary blur flag is sent here; it is not part of the pre-render pass.
        Log.d(TAG, "onRenderReady()");
        setBoundaryBlurConfig();
    }

    /**
     * Returns "" only for a null root or an empty key. A missing key makes root.getString throw
     * JSONException, so callers' isEmpty checks never see a missing key as empty. Non-string
     * values come back as their JSON text.
     */
    private String getJsonString(JSONObject root, String key) throws JSONException {
        String result = "";

        if (root == null || key.isEmpty()) {
            return result;
        }

        result = root.getString(key);

        return result;
    }

    /**
     * -1.0f is returned only when root is null or key is empty. A missing or non-numeric key
     * throws JSONException instead of yielding -1. Numeric strings such as "0.5" are accepted
     * because getDouble coerces them.
     */
    private float getJsonFloat(JSONObject root, String key ) throws JSONException {
        float result = -1.0f;

        if (root == null || key.isEmpty()) {
            return result;
        }

        result = (float)root.getDouble(key);

        return result;
    }

    /**
     * Same contract with -1 as the sentinel. getInt truncates a fractional value, so 1.9 reads as
     * 1.
     */
    private int getJsonInt(JSONObject root, String key) throws JSONException {
        int result = -1;

        if (root == null || key.isEmpty()) {
            return result;
        }

        result = root.getInt(key);

        return result;
    }

    /**
     * Reads element nth of the array stored under key as a float. -1 comes back only for a null
     * root, an empty key or a negative nth. A missing key, an index past the end or a non-numeric
     * element throws JSONException, and a non-array value fails the cast with ClassCastException.
     * Example: for {"center":[0.1,0.2]}, nth 1 gives 0.2 and nth 2 throws.
     */
    private float getJsonFloatArray(JSONObject root, String key, int nth) throws JSONException {
        float result = -1.0f;

        if (root == null || key.isEmpty() || nth<0) {
            return result;
        }

        result = (float)((JSONArray) root.get(key)).getDouble(nth);

        return result;
    }

    /**
     * Accepts only '#' followed by exactly 6 or 8 hex digits. Examples: "#FF8000" and "#FF8000CC"
     * pass; "FF8000" fails the '#' check, "#F80" fails the length check and "#GG8000" fails the
     * digit check. Callers rely on this before cutting fixed substrings at 1, 3, 5 and, for 9
     * characters, 7.
     */
    private boolean isColorFormat(String colorFormat) {
        if (colorFormat.isEmpty()) {
            return false;
        }

        int head = colorFormat.charAt(0);
        if (head != '#') {
            return false;
        }

        int length = colorFormat.length();
        Log.i(TAG, "isColorFormat() colorFormat = " + colorFormat + " length = " + length);

        if (length != 9 && length != 7) {
            Log.i(TAG, "isColorFormat() invalid colorformat = " + colorFormat);
            return false;
        }

        //Check #RRGGBBAA #RRGGBB
        for (int i = 1; i < length; ++i) {
            // Character.digit with radix 16 returns -1 for any character that is not a hex digit;
            // upper and lower case both pass.
            if (Character.digit(colorFormat.charAt(i), 16) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plain holder handed whole to VRPlatform.nativeSetControllerBeamAttributeClass. Widths and
     * length come straight from JSON, colors are floats in 0..1, and any channel left unset stays
     * 0.
     */
    public class ControllerBeamAttribute {
        public float mStartWidth;
        public float mEndWidth;
        public float mLength;

        public float mStartColorR;
        public float mStartColorG;
        public float mStartColorB;
        public float mStartColorA;

        public float mEndColorR;
        public float mEndColorG;
        public float mEndColorB;
        public float mEndColorA;
    }

    /**
     * A missing start_width, end_width, length, start_color or end_color throws JSONException and
     * skips the native call entirely. A color that is present but malformed is only logged,
     * leaving that color at 0 in all four channels, including alpha.
     */
    private void setBeamAttribute(JSONObject beamAttribute) {

        ControllerBeamAttribute attribute = new ControllerBeamAttribute();

        try {
            attribute.mStartWidth = getJsonFloat(beamAttribute, "start_width");
            attribute.mEndWidth = getJsonFloat(beamAttribute, "end_width");
            attribute.mLength = getJsonFloat(beamAttribute, "length");

            String startColor = getJsonString(beamAttribute, "start_color");
            Log.i(TAG, "setBeamAttribute() start_color = " + startColor);
            if (startColor.isEmpty() == false) {
                if (isColorFormat(startColor)) {
                    // Each pair of hex digits is scaled to 0..1. For example, "#FF8000CC" gives
                    // R=1.0, G=128/255≈0.502, B=0.0 and A=204/255=0.8; "#RRGGBB" is opaque.
                    attribute.mStartColorR = Integer.valueOf(startColor.substring(1, 3), 16) / 255.0f;
                    attribute.mStartColorG = Integer.valueOf(startColor.substring(3, 5), 16) / 255.0f;
                    attribute.mStartColorB = Integer.valueOf(startColor.substring(5, 7), 16) / 255.0f;
                    attribute.mStartColorA = startColor.length() == 9 ? Integer.valueOf(startColor.substring(7, 9), 16) / 255.0f : 1.0f;
                }
            }

            String endColor = getJsonString(beamAttribute, "end_color");
            Log.i(TAG, "setBeamAttribute() end_color = " + endColor);
            if (endColor.isEmpty() == false) {
                if (isColorFormat(endColor)) {
                    attribute.mEndColorR = Integer.valueOf(endColor.substring(1, 3), 16) / 255.0f;
                    attribute.mEndColorG = Integer.valueOf(endColor.substring(3, 5), 16) / 255.0f;
                    attribute.mEndColorB = Integer.valueOf(endColor.substring(5, 7), 16) / 255.0f;
                    attribute.mEndColorA = endColor.length() == 9 ? Integer.valueOf(endColor.substring(7, 9), 16) / 255.0f : 1.0f;
                }
            }

            Log.i(TAG, "setBeamAttribute() start_width = " + attribute.mStartWidth + " end_width = " + attribute.mEndWidth + " length = " + attribute.mLength
                    + " start_color_r = " + attribute.mStartColorR + " start_color_g = " + attribute.mStartColorG + " start_color_b = " +
                    attribute.mStartColorB + " start_color_a = " + attribute.mStartColorA + " end_color_r = " + attribute.mEndColorR
                    + " end_color_g = " + attribute.mEndColorG + " end_color_b = " + attribute.mEndColorB + " end_color_a = " + attribute.mEndColorA);

            // Reached only when every key above was present.
            VRPlatform.nativeSetControllerBeamAttributeClass(attribute);
        } catch (JSONException e) {
            Log.e(TAG, "setBeamAttribute() e = " + e);
        }
    }

    /**
     * Defaults to enabled: a null or empty controller_singleBeam, or one without enable, still
     * sends true. getBoolean also accepts the strings "true" and "false". Malformed JSON or an
     * unconvertible enable throws, which skips the native call rather than sending the default.
     */
    private void setBeamPolicy() {
        boolean enable = true;
        try{
            String beamPolicy = getConfigValue("controller_singleBeam");
            if (beamPolicy != null && beamPolicy.isEmpty() == false) {
                JSONObject beamPolicyJSON = new JSONObject(beamPolicy);
                if(beamPolicyJSON.has("enable")){
                    enable = beamPolicyJSON.getBoolean("enable");
                    Log.i(TAG, "setBeamPolicy() beamPolicy enable = " + enable);
                }else{
                    Log.i(TAG, "setBeamPolicy() can't find show attribute, set default true");
                }
            } else {
                if (beamPolicy == null) {
                    Log.i(TAG, "setBeamPolicy() beamPolicyJSON is nullptr, set default true");
                } else {
                    Log.i(TAG, "setBeamPolicy() beamPolicyJSON is empty, set default true");
                }
            }
            VRPlatform.nativeSetBeamPolicy(mContextId, enable);
        } catch (Exception e){
            Log.e(TAG, "setBeamPolicy() e = " + e);
        }
    }

    /**
     * Holder for the pointer dot sent to nativeSetControllerPointAttributeClass. Color channels
     * are in 0..1 and stay 0 when the color text is empty or malformed.
     */
    public class ControllerPointAttribute {
        public float mPointDiameter;
        public float mPointDistance;

        public float mPointColorR;
        public float mPointColorG;
        public float mPointColorB;
        public float mPointColorA;
    }

    /**
     * diameter, distance and color must all be present, or JSONException skips the native call. An
     * 8-digit color supplies alpha and a 6-digit one gives alpha 1. Example: "#00FF00" gives R=0,
     * G=1, B=0, A=1.
     */
    private void setPointAttribute(JSONObject pointAttribute) {
        ControllerPointAttribute attribute = new ControllerPointAttribute();
        try {
            attribute.mPointDiameter = getJsonFloat(pointAttribute, "diameter");
            attribute.mPointDistance = getJsonFloat(pointAttribute, "distance");

            String color = getJsonString(pointAttribute, "color");
            Log.i(TAG, "setPointAttribute() color = " + color);

            if (color.isEmpty() == false) {
                if (isColorFormat(color)) {
                    attribute.mPointColorR = Integer.valueOf(color.substring(1, 3), 16) / 255.0f;
                    attribute.mPointColorG = Integer.valueOf(color.substring(3, 5), 16) / 255.0f;
                    attribute.mPointColorB = Integer.valueOf(color.substring(5, 7), 16) / 255.0f;
                    attribute.mPointColorA = color.length() == 9 ? Integer.valueOf(color.substring(7, 9), 16) / 255.0f : 1.0f;
                }
            }

            Log.i(TAG, "setPointAttribute() diameter = " + attribute.mPointDiameter + " distance = "
                    + attribute.mPointDistance + " color_r = " + attribute.mPointColorR
                    + " color_g = " + attribute.mPointColorG + " color_b = " + attribute.mPointColorB + " color_a = " + attribute.mPointColorA);

            VRPlatform.nativeSetControllerPointAttributeClass(attribute);
        } catch (JSONException e) {
            Log.e(TAG, "setPointAttribute() e = " + e);
        }
    }

    /**
     * Sixteen floats: twelve are the x, y and z of four three-element arrays and four are scalars.
     * The same object goes to two native setters.
     */
    public class ControllerArmModelAttribute {
        public float mHeadToElbowOffsetX;
        public float mHeadToElbowOffsetY;
        public float mHeadToElbowOffsetZ;
        public float mElbowToWristOffsetX;
        public float mElbowToWristOffsetY;
        public float mElbowToWristOffsetZ;
        public float mWristToControllerOffsetX;
        public float mWristToControllerOffsetY;
        public float mWristToControllerOffsetZ;
        public float mElbowPitchAngleOffsetX;
        public float mElbowPitchAngleOffsetY;
        public float mElbowPitchAngleOffsetZ;
        public float mElbowPitchAngleMin;
        public float mElbowPitchAngleMax;
        public float mElbowYAxisRaiseHeight;
        public float mElbowZAxisRaiseDepth;
    }

    /**
     * Each of the four offset arrays needs at least three numbers and each of the four scalars
     * must exist; otherwise JSONException skips both native calls. Array elements beyond index 2
     * are ignored.
     */
    private void setCtrllerArmModelAttribute(JSONObject ctrllerArmModel) {
        ControllerArmModelAttribute attribute = new ControllerArmModelAttribute();

        try {
            attribute.mHeadToElbowOffsetX = getJsonFloatArray(ctrllerArmModel, "head_to_elbow_offset", 0);
            attribute.mHeadToElbowOffsetY = getJsonFloatArray(ctrllerArmModel, "head_to_elbow_offset", 1);
            attribute.mHeadToElbowOffsetZ = getJsonFloatArray(ctrllerArmModel, "head_to_elbow_offset", 2);
            attribute.mElbowToWristOffsetX = getJsonFloatArray(ctrllerArmModel, "elbow_to_wrist_offset", 0);
            attribute.mElbowToWristOffsetY = getJsonFloatArray(ctrllerArmModel, "elbow_to_wrist_offset", 1);
            attribute.mElbowToWristOffsetZ = getJsonFloatArray(ctrllerArmModel, "elbow_to_wrist_offset", 2);
            attribute.mWristToControllerOffsetX = getJsonFloatArray(ctrllerArmModel, "wrist_to_controller_offset", 0);
            attribute.mWristToControllerOffsetY = getJsonFloatArray(ctrllerArmModel, "wrist_to_controller_offset", 1);
            attribute.mWristToControllerOffsetZ = getJsonFloatArray(ctrllerArmModel, "wrist_to_controller_offset", 2);
            attribute.mElbowPitchAngleOffsetX = getJsonFloatArray(ctrllerArmModel, "elbow_pitch_angle_offset", 0);
            attribute.mElbowPitchAngleOffsetY = getJsonFloatArray(ctrllerArmModel, "elbow_pitch_angle_offset", 1);
            attribute.mElbowPitchAngleOffsetZ = getJsonFloatArray(ctrllerArmModel, "elbow_pitch_angle_offset", 2);

            attribute.mElbowPitchAngleMin = getJsonFloat(ctrllerArmModel, "elbow_pitch_angle_min");
            attribute.mElbowPitchAngleMax = getJsonFloat(ctrllerArmModel, "elbow_pitch_angle_max");
            attribute.mElbowYAxisRaiseHeight = getJsonFloat(ctrllerArmModel, "elbow_yaxis_raise_height");
            attribute.mElbowZAxisRaiseDepth = getJsonFloat(ctrllerArmModel, "elbow_zaxis_raise_depth");

            Log.i(TAG, "setCtrllerArmModelAttribute() "
                    + "head_to_elbow_offset.x       = " + attribute.mHeadToElbowOffsetX + " "
                    + "head_to_elbow_offset.y       = " + attribute.mHeadToElbowOffsetY + " "
                    + "head_to_elbow_offset.z       = " + attribute.mHeadToElbowOffsetZ + " "
                    + "elbow_to_wrist_offset.x      = " + attribute.mElbowToWristOffsetX + " "
                    + "elbow_to_wrist_offset.y      = " + attribute.mElbowToWristOffsetY + " "
                    + "elbow_to_wrist_offset.z      = " + attribute.mElbowToWristOffsetZ + " "
                    + "wrist_to_controller_offset.x = " + attribute.mWristToControllerOffsetX + " "
                    + "wrist_to_controller_offset.y = " + attribute.mWristToControllerOffsetY + " "
                    + "wrist_to_controller_offset.z = " + attribute.mWristToControllerOffsetZ + " "
                    + "elbow_pitch_angle_offset.x   = " + attribute.mElbowPitchAngleOffsetX + " "
                    + "elbow_pitch_angle_offset.y   = " + attribute.mElbowPitchAngleOffsetY + " "
                    + "elbow_pitch_angle_offset.z   = " + attribute.mElbowPitchAngleOffsetZ + " "
                    + "elbow_pitch_angle_min        = " + attribute.mElbowPitchAngleMin + " "
                    + "elbow_pitch_angle_max        = " + attribute.mElbowPitchAngleMax + " "
                    + "elbow_yaxis_raise_height     = " + attribute.mElbowYAxisRaiseHeight + " "
                    + "elbow_zaxis_raise_depth      = " + attribute.mElbowZAxisRaiseDepth);
            // Both setters receive the same instance, in this order, and only after every field
            // has been read.
            VRPlatform.nativeSetArmModel(attribute);
            VRPlatform.nativeSetControllerArmModeAttributeClass(attribute);

        } catch (JSONException e) {
            Log.e(TAG, "setCtrllerArmModelAttribute() e = " + e);
        }
    }

    /**
     * Enable flags are ints read with getJsonInt. The block background color keeps only RGB in
     * 0..1, so the alpha pair of an 8-digit color is ignored. Fields that are not read stay 0.
     */
    public class OverlayAttribute {
        public int mEnableGaze;
        public int mEnableLoading;
        public int mEnableBlockBG;

        public float mBlockBGColorR;
        public float mBlockBGColorG;
        public float mBlockBGColorB;
    }

    /**
     * OEM-service counterpart of the parameterless overload. It reads overlay_property over IPC
     * and builds a local OverlayAttribute that is sent to native but not stored in
     * mOverlayAttribute. A missing gaze, loading or block_bg key makes getString throw and
     * abandons the whole attribute; only empty node text is logged and skipped.
     */
    private void setOverlayAttribute(IVRConfigService oemService) {
        try {
            String overlayProperty = oemService.getConfigValue("overlay_property");
            if (overlayProperty!= null && overlayProperty.isEmpty() == false) {
                JSONObject overlayPropertyJSON = new JSONObject(overlayProperty);
                OverlayAttribute attribute = new OverlayAttribute();
                // getString returns the nested object's JSON text, which is parsed again below. A
                // plain string value that is not JSON makes that parse throw.
                String gaze = overlayPropertyJSON.getString("gaze");
                if (gaze.isEmpty() == false) {
                    JSONObject gazeJSON = new JSONObject(gaze);
                    attribute.mEnableGaze = getJsonInt(gazeJSON, "enable");
                } else {
                    Log.i(TAG, "setOverlayAttribute() cannot find gaze node");
                }

                String loading = overlayPropertyJSON.getString("loading");
                if (loading.isEmpty() == false) {
                    JSONObject loadingJSON = new JSONObject(loading);
                    attribute.mEnableLoading = getJsonInt(loadingJSON, "enable");
                } else {
                    Log.i(TAG, "setOverlayAttribute() cannot find loading node");
                }

                String block_bg = overlayPropertyJSON.getString("block_bg");
                if (block_bg.isEmpty() == false) {
                    JSONObject block_bgJSON = new JSONObject(block_bg);
                    // getJsonInt needs an enable key, so a block_bg node without one throws and
                    // discards the attribute.
                    attribute.mEnableBlockBG = getJsonInt(block_bgJSON, "enable");
                    String blockBbColor = getJsonString(block_bgJSON, "color");
                    Log.i(TAG, "setOverlayAttribute() blockBbColor = " + blockBbColor);
                    if (blockBbColor.isEmpty() == false) {
                        if (isColorFormat(blockBbColor)) {
                            attribute.mBlockBGColorR = Integer.valueOf(blockBbColor.substring(1, 3), 16) / 255.0f;
                            attribute.mBlockBGColorG = Integer.valueOf(blockBbColor.substring(3, 5), 16) / 255.0f;
                            attribute.mBlockBGColorB = Integer.valueOf(blockBbColor.substring(5, 7), 16) / 255.0f;
                        }
                    }
                } else {
                    Log.i(TAG, "setOverlayAttribute() cannot find block_bg node");
                }

                Log.i(TAG, "setOverlayAttribute() mEnableGaze = " + attribute.mEnableGaze + " mEnableLoading = " + attribute.mEnableLoading + " mEnableBlockBG = " + attribute.mEnableBlockBG
                        + " mBlockBGColorR = " + attribute.mBlockBGColorR + " mBlockBGColorG = " + attribute.mBlockBGColorG + " mBlockBGColorB = " + attribute.mBlockBGColorB);

                VRPlatform.nativeSetOverlayAttributeClass(attribute);
            } else {
                Log.i(TAG, "setOverlayAttribute() cannot find overlay_property node");
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayAttribute() overlay_property e = " + e);
        }
    }

    /**
     * Returns true only after nativeSetOverlayAttributeClass has been called. Every failure is
     * caught inside, so the declared throws clause is not triggered by this body.
     * mOverlayAttribute is replaced before the nodes are parsed, so a failure midway leaves a
     * partly filled object visible through getOverlayAttribute.
     */
    private boolean setOverlayAttribute() throws Exception {
        boolean ret = false;

        try {
            String overlayProperty = getConfigValue("overlay_property");

            if (overlayProperty != null && overlayProperty.isEmpty() == false) {
                JSONObject overlayPropertyJSON = new JSONObject(overlayProperty);
                mOverlayAttribute = new OverlayAttribute();

                String gaze = overlayPropertyJSON.getString("gaze");
                if (gaze.isEmpty() == false) {
                    JSONObject gazeJSON = new JSONObject(gaze);
                    mOverlayAttribute.mEnableGaze = getJsonInt(gazeJSON, "enable");
                } else {
                    Log.i(TAG, "setOverlayAttribute() cannot find gaze node");
                }

                String loading = overlayPropertyJSON.getString("loading");
                if (loading.isEmpty() == false) {
                    JSONObject loadingJSON = new JSONObject(loading);
                    mOverlayAttribute.mEnableLoading = getJsonInt(loadingJSON, "enable");
                } else {
                    Log.i(TAG, "setOverlayAttribute() cannot find loading node");
                }

                String block_bg = overlayPropertyJSON.getString("block_bg");
                if (block_bg.isEmpty() == false) {
                    JSONObject block_bgJSON = new JSONObject(block_bg);
                    mOverlayAttribute.mEnableBlockBG = getJsonInt(block_bgJSON, "enable");
                    String blockBbColor = getJsonString(block_bgJSON, "color");
                    Log.i(TAG, "setOverlayAttribute() blockBbColor = " + blockBbColor);
                    if (blockBbColor.isEmpty() == false) {
                        if (isColorFormat(blockBbColor)) {
                            mOverlayAttribute.mBlockBGColorR = Integer.valueOf(blockBbColor.substring(1, 3), 16) / 255.0f;
                            mOverlayAttribute.mBlockBGColorG = Integer.valueOf(blockBbColor.substring(3, 5), 16) / 255.0f;
                            mOverlayAttribute.mBlockBGColorB = Integer.valueOf(blockBbColor.substring(5, 7), 16) / 255.0f;
                        }
                    }
                } else {
                    Log.i(TAG, "setOverlayAttribute() cannot find block_bg node");
                }

                Log.i(TAG, "setOverlayAttribute() mEnableGaze = " + mOverlayAttribute.mEnableGaze + " mEnableLoading = " + mOverlayAttribute.mEnableLoading + " mEnableBlockBG = " + mOverlayAttribute.mEnableBlockBG
                        + " mBlockBGColorR = " + mOverlayAttribute.mBlockBGColorR + " mBlockBGColorG = " + mOverlayAttribute.mBlockBGColorG + " mBlockBGColorB = " + mOverlayAttribute.mBlockBGColorB);

                VRPlatform.nativeSetOverlayAttributeClass(mOverlayAttribute);
                ret = true;
            } else {
                Log.i(TAG, "setOverlayAttribute() cannot find overlay_property node");
            }
        }catch (Exception e) {
            Log.e(TAG, "setOverlayAttribute() overlay_property e = " + e);
        }
        return ret;
    }

    /**
     * Returns the stored object itself. It is null until the config-value path has found
     * overlay_property.
     */
    public OverlayAttribute getOverlayAttribute() {
        return mOverlayAttribute;
    }

    @Override
    public void onConfigChanged(Bundle metaData) {
        Log.d(TAG, "onConfigChanged() overrided");
        super.onConfigChanged(metaData);
        setOverlayControllerAttribute();
    }

    /**
     * Runs three independent steps, each in its own try: controller position, battery indicator
     * policy and controller_property. The result is true if the position matched or
     * controller_property got through its three nodes; the battery step does not affect it.
     * Example: position "1,2,3" fails the pattern, but a complete controller_property still
     * returns true.
     */
    private boolean setOverlayControllerAttribute() {
        boolean ret = false;
        //overlayControllerPosition
        try {
            String position = getConfigValue("overlayControllerPosition");
            Log.i(TAG, "setOverlayControllerAttribute() position = " + position);
            if (position!= null && position.isEmpty() == false) {
                // Each number needs digits on both sides of a decimal point, with an optional
                // minus and no spaces around the commas. find() accepts the triple anywhere, so
                // "pos:0.5,1.0,-2.25;" gives x=0.5, y=1.0, z=-2.25, while "0.5, 1.0, -2.25" and
                // "1,2,3" do not match.
                Pattern pattern = Pattern.compile("(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+)");
                Matcher matcher = pattern.matcher(position);
                ret = matcher.find();
                if(ret == true)
                {
                    try {
                        MatchResult result = matcher.toMatchResult();
                        float x = Float.parseFloat(result.group(1));
                        float y = Float.parseFloat(result.group(2));
                        float z = Float.parseFloat(result.group(3));
                        Log.i(TAG, "setOverlayControllerAttribute() x = " + x + " y = " + y + " z = " + z);
                        VRPlatform.nativeSetControllerTranslation(x, y, z);
                    }
                    catch (Exception e) {
                        Log.i(TAG, "setOverlayControllerAttribute() e = " + e);
                        ret = false;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() overlayControllerPosition e = " + e);
            ret = false;
        }
        {// [BatteryLevel] Show/Hide Toast when low battery level.
            // show defaults to 0 when the value is null, empty or has no show key, and that 0 is
            // still sent. Only malformed JSON or a show that getInt cannot convert skips the
            // native call.
            try {
                String batteryIndicator = getConfigValue("battery_indicator");
                int batteryIndShow = 0;
                if (batteryIndicator != null && batteryIndicator.isEmpty() == false) {
                    JSONObject batteryObject = new JSONObject(batteryIndicator);
                    if(batteryObject.has("show")){
                        batteryIndShow = batteryObject.getInt("show");
                        Log.i(TAG, "[BatteryLevel] battery_indicator show = " + batteryIndShow);
                    }else{
                        Log.i(TAG, "[BatteryLevel] can't find show attribute, set default 0");
                    }
                }else{
                    if(batteryIndicator == null) {
                        Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is nullptr, set default 0");
                    }else{
                        Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is empty, set default 0");
                    }
                }
                VRPlatform.nativeSetBatteryShowHidePolicy(batteryIndShow);
            } catch (Exception e) {
                Log.e(TAG, "setOverlayControllerAttribute() battery_indicator e = " + e);
            }
        }

        // beam, pointer and arm must all exist as keys. A missing one throws and stops the later
        // nodes, while nodes already handled keep their effect. Each node is parsed and passed to
        // its own setter, which catches its own JSON errors.
        try {
            String key = "controller_property";

            String controllerProperty = getConfigValue(key);

            if (controllerProperty!= null && controllerProperty.isEmpty() == false) {
                JSONObject controllerPropertyJSON = new JSONObject(controllerProperty);

                String beam = controllerPropertyJSON.getString("beam");
                if (beam.isEmpty() == false) {
                    JSONObject beamAttributeJSON = new JSONObject(beam);
                    setBeamAttribute(beamAttributeJSON);
                } else {
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find beam node");
                }

                String pointer = controllerPropertyJSON.getString("pointer");
                if (pointer.isEmpty() == false) {
                    JSONObject pointerAttributeJSON = new JSONObject(pointer);
                    setPointAttribute(pointerAttributeJSON);
                } else {
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find pointer node");
                }

                String arm = controllerPropertyJSON.getString("arm");
                if (arm.isEmpty() == false) {
                    JSONObject ctrllerArmModelJSON = new JSONObject(arm);
                    setCtrllerArmModelAttribute(ctrllerArmModelJSON);
                } else {
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find arm node");
                }
                ret = true;
            } else {
                Log.i(TAG, "setOverlayControllerAttribute() cannot find " + key + " node");
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() controller_property e = " + e);
        }
        return ret;
    }

    /**
     * Same three steps as the parameterless overload, with position and controller_property read
     * through oemService.getConfigValue. No result is returned.
     */
    private void setOverlayControllerAttribute(IVRConfigService oemService) {
        //overlayControllerPosition
        try {
            // A RemoteException from the binder lands in the surrounding catch, so the battery and
            // controller steps still run.
            String position = oemService.getConfigValue("overlayControllerPosition");
            Log.i(TAG, "setOverlayControllerAttribute() position = " + position);
            if (position!= null && position.isEmpty() == false) {
                Pattern pattern = Pattern.compile("(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+)");
                Matcher matcher = pattern.matcher(position);
                boolean found = matcher.find();
                if(found == true)
                {
                    try {
                        MatchResult result = matcher.toMatchResult();
                        float x = Float.parseFloat(result.group(1));
                        float y = Float.parseFloat(result.group(2));
                        float z = Float.parseFloat(result.group(3));
                        Log.i(TAG, "setOverlayControllerAttribute() x = " + x + " y = " + y + " z = " + z);
                        VRPlatform.nativeSetControllerTranslation(x, y, z);
                    }
                    catch (Exception e) {
                        Log.i(TAG, "setOverlayControllerAttribute() e = " + e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() overlayControllerPosition e = " + e);
        }

        {// [BatteryLevel] Show/Hide Toast when low battery level.
            try {
                String batteryIndicator = getConfigValue("battery_indicator");
                int batteryIndShow = 0;
                if (batteryIndicator != null && batteryIndicator.isEmpty() == false) {
                    JSONObject batteryObject = new JSONObject(batteryIndicator);
                    if(batteryObject.has("show")){
                        batteryIndShow = batteryObject.getInt("show");
                        Log.i(TAG, "[BatteryLevel] battery_indicator show = " + batteryIndShow);
                    }else{
                        Log.i(TAG, "[BatteryLevel] can't find show attribute, set default 0");
                    }
                }else{
                    if(batteryIndicator == null) {
                        Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is nullptr, set default 0");
                    }else{
                        Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is empty, set default 0");
                    }
                }
                VRPlatform.nativeSetBatteryShowHidePolicy(batteryIndShow);
            } catch (Exception e) {
                Log.e(TAG, "setOverlayControllerAttribute() battery_indicator e = " + e);
            }
        }

        try {
            String key = "controller_property";

            String controllerProperty = oemService.getConfigValue(key);

            if (controllerProperty!= null && controllerProperty.isEmpty() == false) {
                JSONObject controllerPropertyJSON = new JSONObject(controllerProperty);

                String beam = controllerPropertyJSON.getString("beam");
                if (beam.isEmpty() == false) {

                    JSONObject beamAttributeJSON = new JSONObject(beam);
                    setBeamAttribute(beamAttributeJSON);
                } else {
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find beam node");
                }

                String pointer = controllerPropertyJSON.getString("pointer");
                if (pointer.isEmpty() == false) {
                    JSONObject pointerAttributeJSON = new JSONObject(pointer);
                    setPointAttribute(pointerAttributeJSON);
                } else {
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find pointer node");
                }

                String arm = controllerPropertyJSON.getString("arm");
                if (arm.isEmpty() == false) {
                    JSONObject ctrllerArmModelJSON = new JSONObject(arm);
                    setCtrllerArmModelAttribute(ctrllerArmModelJSON);
                } else {
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find arm node");
                }
            } else {
                Log.i(TAG, "setOverlayControllerAttribute() cannot find " + key + " node");
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() controller_property e = " + e);
        }
    }

    /**
     * Starts from built-in defaults that setPerformanceAttribute overwrites field by field. The
     * defaults alone are never sent, because a read failure skips the native call.
     */
    public class PerformanceConfigAttribute {
        public int policy = 1;
        public String render_cpu_affinity_mask = "f0";
        public String warp_cpu_affinity_mask = "c0";
        public boolean disable_adaptive_quality = false;

        PerformanceConfigAttribute() {}
    }

    /**
     * Reads performance_property from config values and falls back to the bound service only when
     * that is null or empty. policy and both masks must be present, or the outer catch abandons
     * the update. A policy of -1 or an empty mask keeps that default. Example:
     * {"policy":-1,"render_cpu_affinity_mask":"","warp_cpu_affinity_mask":"3"} sends policy 1,
     * render mask f0, warp mask 3 and disable_adaptive_quality true.
     */
    private void setPerformanceAttribute() {
            
        PerformanceConfigAttribute attribute = new PerformanceConfigAttribute();
        boolean apply = false;
        try {
            String propertyJsonStr = getConfigValue("performance_property");
            if (propertyJsonStr == null || propertyJsonStr.isEmpty()) {
                if (mServiceConnected && mService != null) {
                    Log.d(TAG, "[VRPerformanceJAVA] Read performance attribute from OEM-Service.");
                    IVRConfigService oemService = IVRConfigService.Stub.asInterface(mService);
                    propertyJsonStr = oemService.getConfigValue("performance_property");
                }
                else {
                    Log.d(TAG, "[VRPerformanceJAVA] Read performance attribute from OEM-Service failed.");
                }
            }
            if (propertyJsonStr.isEmpty() == false) {
                JSONObject performancePropertyJSON = new JSONObject(propertyJsonStr);

                int policy = performancePropertyJSON.getInt("policy");
                if(policy != -1){
                    attribute.policy = policy;
                }

                String render_cpu_affinity_mask =
                    performancePropertyJSON.getString("render_cpu_affinity_mask");
                if(!render_cpu_affinity_mask.isEmpty()){
                    attribute.render_cpu_affinity_mask = render_cpu_affinity_mask;
                }
                String warp_cpu_affinity_mask =
                    performancePropertyJSON.getString("warp_cpu_affinity_mask");
                if(!warp_cpu_affinity_mask.isEmpty()){
                    attribute.warp_cpu_affinity_mask = warp_cpu_affinity_mask;
                }
                // Read in its own try so a missing or non-boolean flag does not discard the fields
                // already read.
                try{
                    attribute.disable_adaptive_quality =
                        performancePropertyJSON.getBoolean("disable_adaptive_quality");
                }
                catch(Exception be){
                    Log.e(TAG, "[VRPerformanceJAVA] Read disable_adaptive_quality fail: " + be);
                    attribute.disable_adaptive_quality = true;// If the flag can't be read, disable adaptive quality.
                }

                apply = true;
            } else {
                Log.e(TAG, "[VRPerformanceJAVA] setPerformanceAttribute() cannot find performance_property node.");
             }
        } catch (Exception e) {
            Log.e(TAG, "[VRPerformanceJAVA] setPerformanceAttribute() fail: " + e);
        }

        // If fail to read configuration, will use default settings. 
        if(!apply){
            Log.e(TAG, "[VRPerformanceJAVA] Read performance settings from OEM-Service fail, use default performance setting.");
        }
        else{
            Log.d(TAG, "[VRPerformanceJAVA] Set performance_property: policy=" + attribute.policy + 
                ", render_mask=" + attribute.render_cpu_affinity_mask + ", warp_mask=" + attribute.warp_cpu_affinity_mask + ", disable_adaptive_quality=" + attribute.disable_adaptive_quality);
            VRPlatform.nativeSetPerformanceAttribute(attribute);
        }
    }

    /**
     * Seventeen integer thresholds and timings, all required. JSON keys differ from field names;
     * for example, cpuUsageToLv3 fills mCpuUsageUpgradeToLv3 and gpuUsageToLv1 fills
     * mGpuUsageDegradeToLv1.
     */
    public class AdaptiveQualityAttribute {
        public int mCheckPerformanceLevelInterval;
        public int mCheckRenderingQualityFrequency;
        public int mCpuUsageDegradeToLv1;
        public int mCpuUsageDegradeToLv2;
        public int mCpuUsageHeavy;
        public int mCpuUsageUpgradeToLv3;
        public int mFpsToDegradeQuality;
        public int mFpsToFoveationHigh;
        public int mFpsToFoveationLow;
        public int mFpsToFoveationMed;
        public int mFpsToUpgradeQuality;
        public int mGpuUsageDegradeToLv1;
        public int mGpuUsageDegradeToLv2;
        public int mGpuUsageHeavy;
        public int mGpuUsageUpgradeToLv3;
        public int mKeepOnMaxLevelTimeSec;
        public int mMovingAverageSize;
    }

    /**
     * Unlike the performance and stencil readers, this one has no OEM-service fallback. Any
     * missing key or non-integer value throws, which leaves apply false and sends nothing, so a
     * partly filled object is never sent.
     */
    private void setAdaptiveQuailtyAttribute() {
        AdaptiveQualityAttribute attribute = new AdaptiveQualityAttribute();
        boolean apply = false;
        try {
            String propertyJsonStr = getConfigValue("adaptiveQuality_property");
            if (propertyJsonStr.isEmpty() == false) {
                JSONObject adaptiveQualityObj = new JSONObject(propertyJsonStr);
                Log.d(TAG, "[VRPerformance] setAdaptiveQualityAttribute: " + adaptiveQualityObj);
                attribute.mCpuUsageUpgradeToLv3 = adaptiveQualityObj.getInt("cpuUsageToLv3");
                attribute.mCpuUsageDegradeToLv2 = adaptiveQualityObj.getInt("cpuUsageToLv2");
                attribute.mCpuUsageDegradeToLv1 = adaptiveQualityObj.getInt("cpuUsageToLv1");
                attribute.mGpuUsageUpgradeToLv3 = adaptiveQualityObj.getInt("gpuUsageToLv3");
                attribute.mGpuUsageDegradeToLv2 = adaptiveQualityObj.getInt("gpuUsageToLv2");
                attribute.mGpuUsageDegradeToLv1 = adaptiveQualityObj.getInt("gpuUsageToLv1");
                attribute.mFpsToUpgradeQuality = adaptiveQualityObj.getInt("fpsToUpgradeQuality");
                attribute.mFpsToDegradeQuality = adaptiveQualityObj.getInt("fpsToDegradeQuality");
                attribute.mFpsToFoveationHigh = adaptiveQualityObj.getInt("fpsToFoveationHigh");
                attribute.mFpsToFoveationMed = adaptiveQualityObj.getInt("fpsToFoveationMed");
                attribute.mFpsToFoveationLow = adaptiveQualityObj.getInt("fpsToFoveationLow");
                attribute.mCpuUsageHeavy = adaptiveQualityObj.getInt("cpuUsageHeavy");
                attribute.mGpuUsageHeavy = adaptiveQualityObj.getInt("gpuUsageHeavy");
                attribute.mCheckPerformanceLevelInterval = adaptiveQualityObj.getInt("checkPerformanceLevelInterval");
                attribute.mCheckRenderingQualityFrequency = adaptiveQualityObj.getInt("checkRenderingQualityFrequency");
                attribute.mKeepOnMaxLevelTimeSec = adaptiveQualityObj.getInt("keepOnMaxLevelTimeSec");
                attribute.mMovingAverageSize = adaptiveQualityObj.getInt("movingAverageSize");
                apply = true;
            } else {
                Log.w(TAG, "[VRPerformanceJAVA] setAdaptiveQualityAttribute() can't find AdaptiveQuality data.");
            }
        } catch (Exception e) {
            Log.w(TAG, "[VRPerformanceJAVA] setAdaptiveQualityAttribute() fail: " + e);
        }

        if(!apply){
            Log.w(TAG, "[VRPerformanceJAVA] Read AdaptiveQualityAttribute from OEM-Service fail, use default AQ setting.");
        }
        else{
            VRPlatform.nativeSetAdaptiveQualityAttribute(attribute);
            Log.i(TAG, "[VRPerformanceJAVA] Read AdaptiveQualityAttribute done.");
        }
    }
    /**
     * JNI entry declared on this class itself, unlike the VRPlatform setters used elsewhere.
     */
    private static native void nativeSetNeckModelOffset(float verticalOffset, float horizontalOffset);

    /**
     * Picks the svr_ or wvr_ key pair from VRPlatform.getPlatformType(). For any other platform
     * type both offsets stay 0 and are still sent. A missing key for the matching platform throws
     * and skips the native call.
     */
    private void setSetNeckModelOffset() {
        try {
            String propertyJsonStr = getConfigValue("neckmodel_property");
            if (propertyJsonStr == null || propertyJsonStr.isEmpty()) {
                Log.e(TAG, "[SetNeckModelOffsetJAVA] No neckmodel_property node found.");
                return;
            }
            JSONObject neckmodelPropertyJSON = new JSONObject(propertyJsonStr);

            float vertical = 0, horizontal = 0;
            if(VRPlatform.getPlatformType().equals("SVR")) {
                vertical = (float)neckmodelPropertyJSON.getDouble("svr_vertical_offset");
                horizontal = (float)neckmodelPropertyJSON.getDouble("svr_horizontal_offset");
            }
            else if(VRPlatform.getPlatformType().equals("WVR")) {
                vertical = (float)neckmodelPropertyJSON.getDouble("wvr_vertical_offset");
                horizontal = (float)neckmodelPropertyJSON.getDouble("wvr_horizontal_offset");
            }

            nativeSetNeckModelOffset(vertical, horizontal);
        }
        catch (Exception e) {
            Log.e(TAG, "[SetNeckModelOffsetJAVA] Exception fail: " + e + ", Suggest updating your OEM-Service to the latest version.");
        }
    }

    /**
     * Reads through mDecorator.getConfigData rather than getConfigValue, and leaves parsing to the
     * VRPassThroughParameter constructor. A null or empty value sends nothing and keeps the
     * previous parameter.
     */
    private void setPassThroughParameter(){
        if(mDecorator == null){
            Log.w(TAG, "setPassThroughParameter() failed due the services version too old.");
            return;
        }


        String key = "passthrough_overlay_property";
        String passthroughOverlayProperty = mDecorator.getConfigData(key);

        if(passthroughOverlayProperty != null && passthroughOverlayProperty.isEmpty() == false){
            try{
                // The field is assigned before the native call, so if that call throws, the new
                // parameter stays stored and the error is only logged.
                mVRPassThroughParameter = new VRPassThroughParameter(passthroughOverlayProperty);
                VRPlatform.nativeSetPassThroughAttribute(mVRPassThroughParameter);
                Log.d(TAG, "setPassThroughParameter() mVRPassThroughParameter = " + mVRPassThroughParameter);
            } catch (Exception e) {
                Log.e(TAG, "setPassThroughParameter() e =" + e);
            }
        }

    }

    /**
     * Disabled, center (0, 0) and radius (1, 1) are what native receives when stencilmesh_config
     * is absent. When values are read, the arrays are replaced rather than filled.
     */
    public class StencilMeshConfigAttribute{
        public boolean enable = false;
        public float[] center = {0.0f, 0.0f};
        public float[] radius = {1.0f, 1.0f};
    }

    /**
     * Unlike the performance reader, this one still sends the default attribute when no value is
     * found. A present value needs center and radius arrays with at least two numbers each, or
     * getJsonFloatArray throws and the outer catch skips the native call. A missing or non-boolean
     * enable is only logged and leaves enable false.
     */
    private void setStencilMeshConfig() {
        try {
            String stencilmeshConfigStr = getConfigValue("stencilmesh_config");
            if (stencilmeshConfigStr == null || stencilmeshConfigStr.isEmpty()) {
                if (mServiceConnected && mService != null) {
                    Log.d(TAG, "[VRStencilMeshJAVA] Read stencil mesh configuration from OEM-Service.");
                    IVRConfigService oemService = IVRConfigService.Stub.asInterface(mService);
                    stencilmeshConfigStr = oemService.getConfigValue("stencilmesh_config");
                }
                else {
                    Log.d(TAG, "[VRStencilMeshJAVA] Read stencil mesh configuration from OEM-Service failed.");
                }
            }
            Log.d(TAG, "[VRStencilMeshJAVA] Read stencil mesh configuration: " + stencilmeshConfigStr);

            StencilMeshConfigAttribute stencilMeshConfigAttr = new StencilMeshConfigAttribute();
            if(stencilmeshConfigStr != null && stencilmeshConfigStr.isEmpty() == false) {
                JSONObject stencilmeshConfigJSON = new JSONObject(stencilmeshConfigStr);

                // Read enable value.
                boolean enableValue = false;
                try {
                    enableValue = stencilmeshConfigJSON.getBoolean("enable");
                    Log.d(TAG, "[VRStencilMeshJAVA] stencilmesh_config: enable = " + enableValue);
                }
                catch (Exception be) {
                    Log.w(TAG, "[VRStencilMeshJAVA] stencilmesh_config: can't find enable value!");
                }
                stencilMeshConfigAttr.enable = enableValue;

                // Read center value.
                float[] centerValues = {
                    getJsonFloatArray(stencilmeshConfigJSON, "center", 0),
                    getJsonFloatArray(stencilmeshConfigJSON, "center", 1),
                };
                // A first element of exactly -1 matches the helper's sentinel and keeps the
                // default center, even if the second element differs.
                if (centerValues[0] != -1) {
                    Log.d(TAG, "[VRStencilMeshJAVA] stencilmesh_config: center = [" +
                        centerValues[0] + ", " + centerValues[1] + "]");
                    stencilMeshConfigAttr.center = centerValues;
                }

                // Read radius value.
                float[] radiusValues = {
                    getJsonFloatArray(stencilmeshConfigJSON, "radius", 0),
                    getJsonFloatArray(stencilmeshConfigJSON, "radius", 1),
                };
                if (radiusValues[0] != -1) {
                    Log.d(TAG, "[VRStencilMeshJAVA] stencilmesh_config: radius = [" +
                        radiusValues[0] + ", " + radiusValues[1] + "]");
                    stencilMeshConfigAttr.radius = radiusValues;
                }
            }
            else {
                Log.d(TAG, "[VRStencilMeshJAVA] setStencilMeshConfig() cannot find stencilmesh_config node.");
            }
            VRPlatform.nativeSetStencilMeshConfig(stencilMeshConfigAttr);
        }
        catch (Exception e) {
            Log.e(TAG, "[VRStencilMeshJAVA] setStencilMeshConfig() fail: " + e);
        }
    }

    /**
     * Six millisecond values, each named by the JSON key noted beside it; all six are required.
     */
    public class WatchDogConfig {
        public int mDefaultTimeoutMs;//default_timeout_ms
        public int mDefaultWarningMs;//default_warning_ms
        public int mSubmitTimeoutMs;//submit_timeout_ms
        public int mSubmitWarningMs;//submit_warning_ms
        public int mUnityTimeoutMs;//unity_timeout_ms
        public int mUnityWarningMs;//unity_warning_ms
    }
    
    /**
     * Checks config values first, then the bound service. If neither gives text, the method
     * returns without sending anything. All six keys must hold integers, or the whole config is
     * dropped.
     */
    private void setWatchDogConfig() {
        try {
            String jsonStr = getConfigValue("watchdog_config");
            Log.i(TAG, "setWatchdogConfig(): jsonStr = " + jsonStr);
            if (jsonStr== null || jsonStr.isEmpty()) {
                if (mServiceConnected && mService!=null) {
                    IVRConfigService oemService = IVRConfigService.Stub.asInterface(mService);
                    jsonStr = oemService.getConfigValue("watchdog_config");
                }
            }
            // Checked again because the service fallback may be skipped, or may itself return null
            // or empty text.
            if (jsonStr == null || jsonStr.isEmpty()) {
                Log.i(TAG, "setWatchdogConfig(): watchdog_config not found");
                return;
            }
            JSONObject wdObj = new JSONObject(jsonStr);
            WatchDogConfig wdConfig = new WatchDogConfig();
            wdConfig.mDefaultTimeoutMs = wdObj.getInt("default_timeout_ms");
            wdConfig.mDefaultWarningMs = wdObj.getInt("default_warning_ms");
            wdConfig.mSubmitTimeoutMs = wdObj.getInt("submit_timeout_ms");
            wdConfig.mSubmitWarningMs = wdObj.getInt("submit_warning_ms");
            wdConfig.mUnityTimeoutMs = wdObj.getInt("unity_timeout_ms");
            wdConfig.mUnityWarningMs = wdObj.getInt("unity_warning_ms");
            VRPlatform.nativeSetWatchDogConfig(wdConfig);
        } catch (Exception e) {
            Log.e(TAG, "setWatchdogConfig(): " + e);
        }
    }

    /**
     * Carries two alternative parameter sets plus flags that tell which set is complete. Fields of
     * an incomplete set are still filled, with 0 for absent keys.
     */
    public class FoveationConfig {
        public boolean is1stConfigPresent;
        public boolean is2ndConfigPresent;
        public double focalX;
        public double focalY;
        public double gainX;
        public double gainY;
        public double area;
        public double minimum;
        public double leftFocalX;
        public double leftFocalY;
        public double leftFovealFov;
        public int leftPeriQuality;
        public double rightFocalX;
        public double rightFocalY;
        public double rightFovealFov;
        public int rightPeriQuality;
    }
    
    /**
     * Uses the same config-then-service lookup as the watchdog reader. A set counts as present
     * only when all of its keys exist and are not JSON null: six keys for the first set, eight for
     * the second. Example: only the six focal, gain, area and minimum keys gives
     * is1stConfigPresent true, is2ndConfigPresent false and 0 in every left and right field, and
     * that object is sent.
     */
    private void setFoveationConfig() {
        try {
            String jsonStr = getConfigValue("foveation_setting");
            Log.i(TAG, "setFoveationConfig(): jsonStr = " + jsonStr);
            if (jsonStr== null || jsonStr.isEmpty()) {
                if (mServiceConnected && mService!=null) {
                    IVRConfigService oemService = IVRConfigService.Stub.asInterface(mService);
                    jsonStr = oemService.getConfigValue("foveation_setting");
                }
            }
            if (jsonStr == null || jsonStr.isEmpty()) {
                Log.i(TAG, "setFoveationConfig(): foveation_setting not found");
                return;
            }
            JSONObject fovObj = new JSONObject(jsonStr);
            FoveationConfig fovConfig = new FoveationConfig();

            // Checking fixed foveation version 1 availability
            fovConfig.is1stConfigPresent = true;
            // isNull is true both for an absent key and for an explicit JSON null.
            if(fovObj.isNull("foveation_focalX") || 
               fovObj.isNull("foveation_focalY") ||
               fovObj.isNull("foveation_gainX")  ||
               fovObj.isNull("foveation_gainY")  ||
               fovObj.isNull("foveation_area")   ||
               fovObj.isNull("foveation_minimum")){
                Log.i(TAG, "setFoveationConfig(): v1 don't exist");
                fovConfig.is1stConfigPresent = false;
            }

            // Fixed foveation version 1
            fovConfig.focalX = fovObj.optDouble("foveation_focalX" ,0);
            fovConfig.focalY = fovObj.optDouble("foveation_focalY" ,0);
            fovConfig.gainX = fovObj.optDouble("foveation_gainX" ,0);
            fovConfig.gainY = fovObj.optDouble("foveation_gainY" ,0);
            fovConfig.area = fovObj.optDouble("foveation_area" ,0);
            fovConfig.minimum = fovObj.optDouble("foveation_minimum" ,0);

            // Checking fixed foveation version 2 availability
            fovConfig.is2ndConfigPresent = true;
            if(fovObj.isNull("foveation_leftFocalX") ||
               fovObj.isNull("foveation_leftFocalY") ||
               fovObj.isNull("foveation_leftFovealFov")  ||
               fovObj.isNull("foveation_leftPeriQuality")  ||
               fovObj.isNull("foveation_rightFocalX")   ||
               fovObj.isNull("foveation_rightFocalY")   ||
               fovObj.isNull("foveation_rightFovealFov")   ||
               fovObj.isNull("foveation_rightPeriQuality")){
                Log.i(TAG, "setFoveationConfig(): v2 don't exist");
                fovConfig.is2ndConfigPresent = false;
            }

            // Fixed foveation version 2
            fovConfig.leftFocalX = fovObj.optDouble("foveation_leftFocalX" ,0);
            fovConfig.leftFocalY = fovObj.optDouble("foveation_leftFocalY" ,0);
            fovConfig.leftFovealFov = fovObj.optDouble("foveation_leftFovealFov" ,0);
            fovConfig.leftPeriQuality = fovObj.optInt("foveation_leftPeriQuality" ,0);
            fovConfig.rightFocalX = fovObj.optDouble("foveation_rightFocalX" ,0);
            fovConfig.rightFocalY = fovObj.optDouble("foveation_rightFocalY" ,0);
            fovConfig.rightFovealFov = fovObj.optDouble("foveation_rightFovealFov" ,0);
            fovConfig.rightPeriQuality = fovObj.optInt("foveation_rightPeriQuality" ,0);

            // Control the fixed foveation and set the foveation configuration to native.
            if(fovConfig.is1stConfigPresent || fovConfig.is2ndConfigPresent) {
                VRPlatform.nativeSetFoveationConfig(fovConfig);
            }
        } catch (Exception e) {
            Log.e(TAG, "setFoveationConfig(): " + e);
        }
    }


    /**
     * Blur defaults to enabled: an absent value, or one without a readable enable flag, still
     * sends true. Only malformed JSON or a binder failure reaches the outer catch and skips the
     * native call.
     */
    private void setBoundaryBlurConfig() {
        try {
            String blurConfigStr = getConfigValue("boundary_blur");
            if (blurConfigStr == null || blurConfigStr.isEmpty()) {
                if (mServiceConnected && mService != null) {
                    Log.d(TAG, "[VRBoundaryBlurJAVA] Read boundary blur configuration from OEM-Service.");
                    IVRConfigService oemService = IVRConfigService.Stub.asInterface(mService);
                    blurConfigStr = oemService.getConfigValue("boundary_blur");
                }
                else {
                    Log.d(TAG, "[VRBoundaryBlurJAVA] Read boundary blur configuration from OEM-Service failed.");
                }
            }
            Log.d(TAG, "[VRBoundaryBlurJAVA] Read boundary blur configuration: " + blurConfigStr);

            boolean enableBlur = true;
            if(blurConfigStr != null && blurConfigStr.isEmpty() == false) {
                JSONObject blurObj = new JSONObject(blurConfigStr);

                // Read enable value.
                try {
                    enableBlur = blurObj.getBoolean("enable");
                    Log.d(TAG, "[VRBoundaryBlurJAVA] boundary_blur: enable = " + enableBlur);
                }
                catch (Exception be) {
                    Log.w(TAG, "[VRBoundaryBlurJAVA] boundary_blur: can't find boundary blur flag!");
                }
            }
            else {
                Log.d(TAG, "[VRBoundaryBlurJAVA] setBoundaryBlurConfig() cannot find boundary_blur node.");
            }
            VRPlatform.nativeSetBoundaryBlurConfig(enableBlur);
        }
        catch (Exception e) {
            Log.e(TAG, "setBoundaryBlurConfig(): " + e);
        }
    }


    /**
     * Decodes a Base64 string into a Bitmap; returns null on failure.
     */
    private static Bitmap StringToBitMap(String encodedString){
        try{
            // Base64.DEFAULT expects the standard alphabet. Invalid input throws
            // IllegalArgumentException, which is caught below.
            byte [] encodeByte=Base64.decode(encodedString,Base64.DEFAULT);
            // decodeByteArray returns null rather than throwing when the bytes are not a decodable
            // image, so a null result does not always come through the catch.
            Bitmap bitmap= BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            return bitmap;
        }catch(Exception e){
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * These input and overlay callbacks are overridden with empty bodies, so such events cause no
     * action in this connector.
     */
    @Override
    public void onButtonEvent(int button, int action) {}

    @Override
    public void onButtonEvent(int button, int action, int device) {}

    @Override
    public void onDefaultTriggerIdChanged(int id) {}

    @Override
    public void onGazeTriggerChange(int mode) {}

    @Override
    public void onInteractionModeChange(int mode) {}

    @Override
    public void onOverlayDismiss(int id) {}

    @Override
    public void onOverlayShow(int id) {}

    @Override
    public void onRayEvent(int device, float x, float y, int action) {}

    //Reset virtualWall property on the handler thread
    private Runnable mUpdateVirtualWall = new Runnable() {
        // Runs on mHandler's thread after posts from triggerClientReady and onServiceConnected. It
        // returns at once unless an update is pending, which also skips the recording indicator.
        // Otherwise it tries config values, then the binder getters only if that failed, and
        // clears the pending flag after either native call succeeds.
        @Override
        public void run()
        {
            boolean vsResetPropertyDone = false;
            if (!virtualWallNeedUpdate)
            {
                Log.d(TAG, "Don't need to set virtual wall property.");
                return;
            }
            //Set virtualWall property with Java method.
            try {
                Bitmap customizedTileBitmap = StringToBitMap(getConfigValue("virtualWallTileImage"));
                Bitmap customizedCameraBitmap = StringToBitMap(getConfigValue("virtualWallCameraImage"));
                // Float.valueOf throws for a null or non-numeric value, so all three scale values
                // must be usable for this path. The bitmaps may still be null, because
                // StringToBitMap returns null instead of throwing.
                float scaledTileValue = Float.valueOf(getConfigValue("scaledTile"));
                float scaledCameraValue = Float.valueOf(getConfigValue("scaledCamera"));
                float extendHeightValue = Float.valueOf(getConfigValue("extendHeight"));

                VRPlatform.nativeCustomizeChaperone(mContextId, customizedTileBitmap, customizedCameraBitmap, scaledTileValue, scaledCameraValue, extendHeightValue);
                vsResetPropertyDone = true;
                Log.d(TAG, "Set virtualWall property done.");
            } catch (Exception e) {
                Log.e(TAG, "Set virtualWall property error : " + e);
            }

            //Set virtualWall property with Java IPC method.
            if (mServiceConnected && mService != null && !vsResetPropertyDone) {
                try  {
                    IVRConfigService oemService = IVRConfigService.Stub.asInterface(mService);
                    Bitmap bmpTile = oemService.getVirtualWallTileImage();
                    Bitmap bmpCam = oemService.getVirtualWallCameraImage();
                    float scaledTile = oemService.getVirtualWallScaledTile();
                    float scaledCamera = oemService.getVirtualWallScaledCamera();
                    float extendHeight = oemService.getVirtualWallExtendHeight();
                    VRPlatform.nativeCustomizeChaperone(mContextId, bmpTile, bmpCam, scaledTile, scaledCamera, extendHeight);
                    vsResetPropertyDone = true;
                    Log.d(TAG, "Set virtualWall property done.");
                } catch (RemoteException e) {
                    Log.e(TAG, "Set virtualWall property error : " + e);
                }catch (Exception e) {
                    Log.e(TAG, "Set virtualWall property error : " + e);
                }
            }
            if(vsResetPropertyDone){
                virtualWallNeedUpdate = false;
            }

            //Set recording indicator property
            try {
                // Sent whatever the wall result was. The position defaults to the origin when
                // screen_recording_indicator is null or empty, but a present value needs a
                // position array of at least three numbers, or the exception skips the indicator.
                // Nothing is sent when the image does not decode.
                Bitmap recordBitmap = StringToBitMap(getConfigValue("screen_recording_indicator_image"));

                float recordingPosition[] = {0.0f, 0.0f, 0.0f};
                String recordPosStr = getConfigValue("screen_recording_indicator");
                if(recordPosStr!= null && !recordPosStr.isEmpty()) {
                    JSONObject recordPos = new JSONObject(recordPosStr);

                    recordingPosition = new float[] {
                            getJsonFloatArray(recordPos, "position", 0),
                            getJsonFloatArray(recordPos, "position", 1),
                            getJsonFloatArray(recordPos, "position", 2)};
                }

                if(recordBitmap!= null) {
                    VRPlatform.nativeRecordBitmap(mContextId, recordBitmap, recordingPosition[0], recordingPosition[1], recordingPosition[2]);
                    Log.d(TAG, "Set record indicator property done.");
                }
                else{
                    Log.d(TAG, "Set record indicator property fail.");
                }
            } catch (Exception e) {
                Log.e(TAG, "Set record indicator property error : " + e);
            }
        }

    };
}
