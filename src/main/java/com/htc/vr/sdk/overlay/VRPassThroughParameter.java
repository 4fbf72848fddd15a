/*
 * Builds passthrough settings from a JSON string: enable switches, a fade-in range, per-eye crop
 * rectangles, scale ratios and two pose pairs. The constructor is the only parser; each optional
 * JSON section fills its own group of public fields, and toString dumps every field for logging.
 * All fields except mIsDefault stay public and mutable after construction.
 */
package com.htc.vr.sdk.overlay;

import android.util.Log;

import com.htc.vr.sdk.util.JsonUtil;

import java.util.Arrays;

import org.json.JSONObject;

public class VRPassThroughParameter {
    private static final String TAG = "VRPassThroughParameter";
    /**
     * Becomes false only once every section has been read without an exception; a null parse
     * result or any exception leaves it true.
     */
    private boolean mIsDefault = true;

    public boolean mEnable = false;
    public boolean mFadeInEnable = false;
    public int mBeginPosition = 0;
    public int mEndPosition = 0;
    public float mBeginAlpha = 0.0f;
    public float mEndAlpha = 0.0f;
    public float mCropLeft = 0.0f;
    public float mCropTop = 0.0f;
    public float mCropRight = 0.0f;
    public float mCropBottom = 0.0f;
    public float mCropLeft2 = 0.0f;
    public float mCropTop2 = 0.0f;
    public float mCropRight2 = 0.0f;
    public float mCropBottom2 = 0.0f;
    public float mWidthScale = 0.0f;
    public float mHeightScale = 0.0f;
    public float[] mTranslation;
    public float[] mRotation;
    public float[] mTranslation2;
    public float[] mRotation2;

    /**
     * JSON values override the field initialisers only for sections that are present; an absent
     * section keeps the zero or null initialisers, so a missing scale section leaves mWidthScale
     * at 0.0 even though 1.1 is passed to the getter.
     */
    public VRPassThroughParameter(String passthroughParams) {
        try {
            // If this returns null, nothing is assigned and every field keeps its initialiser.
            JSONObject json = JsonUtil.getJSONObjectFromString(passthroughParams);
            if (json != null) {
                // The two top-level booleans are read before any section, so they are already set
                // if a later section throws.
                mEnable = JsonUtil.getJsonBoolean(json,"enable",true);
                mFadeInEnable = JsonUtil.getJsonBoolean(json,"enable_fadein_effect",true);
                // A missing section is null and skipped; the later sections are still read.
                JSONObject jsonFadeIn = json.optJSONObject("fadein");
                if (jsonFadeIn != null) {
                    mBeginPosition = JsonUtil.getJsonInt(jsonFadeIn,"beginPosition",30);
                    mEndPosition = JsonUtil.getJsonInt(jsonFadeIn,"endPosition",40);
                    mBeginAlpha = JsonUtil.getJsonFloat(jsonFadeIn,"beginAlpha",0.0f);
                    mEndAlpha = JsonUtil.getJsonFloat(jsonFadeIn,"endAlpha",1.0f);
                }
                JSONObject jsonCropArea = json.optJSONObject("crop_area");
                if (jsonCropArea != null) {
                    mCropLeft = JsonUtil.getJsonFloat(jsonCropArea,"leftEyeCropLeft",0.0f);
                    mCropTop = JsonUtil.getJsonFloat(jsonCropArea,"leftEyeCropTop",0.0f);
                    mCropRight = JsonUtil.getJsonFloat(jsonCropArea,"leftEyeCropRight",0.0f);
                    mCropBottom = JsonUtil.getJsonFloat(jsonCropArea,"leftEyeCropBottom",0.0f);
                    mCropLeft2 = JsonUtil.getJsonFloat(jsonCropArea,"rightEyeCropLeft",0.0f);
                    mCropTop2 = JsonUtil.getJsonFloat(jsonCropArea,"rightEyeCropTop",0.0f);
                    mCropRight2 = JsonUtil.getJsonFloat(jsonCropArea,"rightEyeCropRight",0.0f);
                    mCropBottom2 = JsonUtil.getJsonFloat(jsonCropArea,"rightEyeCropBottom",0.0f);
                }
                JSONObject jsonScale = json.optJSONObject("scale");
                if (jsonScale != null) {
                    mWidthScale = JsonUtil.getJsonFloat(jsonScale,"widthRatio",1.1f);
                    mHeightScale = JsonUtil.getJsonFloat(jsonScale,"heightRatio",1.1f);
                }
                JSONObject jsonPose = json.optJSONObject("pose");
                if (jsonPose != null) {
                    // These four arrays stay null when the pose section is absent; toString then
                    // prints each as null through Arrays.toString.
                    mTranslation = JsonUtil.getJsonFloatArray(jsonPose,"translation");
                    mRotation = JsonUtil.getJsonFloatArray(jsonPose,"rotation");
                    mTranslation2 = JsonUtil.getJsonFloatArray(jsonPose,"translation2");
                    mRotation2 = JsonUtil.getJsonFloatArray(jsonPose,"rotation2");
                }
                mIsDefault = false;
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so the caller gets an object holding whatever
            // fields were assigned before the failure, with mIsDefault still true.
            Log.e(TAG, "VRPassThroughParameter() e =" + e);
        }
    }

    @Override
    public String toString() {
        // Labels here are field names, not JSON keys; mCropLeft, for instance, comes from
        // leftEyeCropLeft inside crop_area.
        String str = "{ mIsDefault = " + mIsDefault
                + " mEnable = " + mEnable
                + " mFadeInEnable = " + mFadeInEnable
                + " mBeginPosition = " + mBeginPosition
                + " mEndPosition = " + mEndPosition
                + " mBeginAlpha = " + mBeginAlpha
                + " mEndAlpha = " + mEndAlpha
                + " mCropLeft = " + mCropLeft
                + " mCropTop = " + mCropTop
                + " mCropRight = " + mCropRight
                + " mCropBottom = " + mCropBottom
                + " mCropLeft2 = " + mCropLeft2
                + " mCropTop2 = " + mCropTop2
                + " mCropRight2 = " + mCropRight2
                + " mCropBottom2 = " + mCropBottom2
                + " mWidthScale = " + mWidthScale
                + " mHeightScale = " + mHeightScale
                + " mTranslation = " + Arrays.toString(mTranslation)
                + " mRotation = " + Arrays.toString(mRotation)
                + " mTranslation2 = " + Arrays.toString(mTranslation2)
                + " mRotation2 = " + Arrays.toString(mRotation2)
                + "}";

        return str;
    }
}
