/*
 * Extends the base decorator so that the inherited environment checker is marked focused on resume
 * and unfocused on pause.
 */
package com.htc.vr.sdk;

import android.app.Activity;

/**
 * VRActivityComplexDecorator.java:
 */
public class VRActivityComplexDecorator extends VRActivityDecorator {

    private static final String TAG = "VRCORE CDecorator";

    public VRActivityComplexDecorator(Activity owner) {
        super(owner, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the base resume work, mirroring onPause, where focus is cleared after the
        // base pause work.
        mEnvironmentChecker.setFocused(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        mEnvironmentChecker.setFocused(false);
    }
}
