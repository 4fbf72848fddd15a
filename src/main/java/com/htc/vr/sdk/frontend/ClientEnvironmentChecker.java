package com.htc.vr.sdk.frontend;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Keeps the phone screen dimmed while the activity is focused and the server asked for it.
 * Called on the UI thread.
 */
public class ClientEnvironmentChecker {
    private final Activity mActivity;
    private boolean mDimScreen = false;
    private boolean mFocused = false;

    public ClientEnvironmentChecker(Activity activity) {
        mActivity = activity;
    }

    public void setDimScreen(boolean dimScreen) {
        mDimScreen = dimScreen;
        apply();
    }

    public void setFocused(boolean focused) {
        mFocused = focused;
        apply();
    }

    private void apply() {
        WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
        // Brightness is forced off only while both flags hold; otherwise the system setting
        // applies again.
        params.screenBrightness = (mDimScreen && mFocused)
                ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        // The attributes must be set back on the window for the change to apply.
        mActivity.getWindow().setAttributes(params);
    }
}
