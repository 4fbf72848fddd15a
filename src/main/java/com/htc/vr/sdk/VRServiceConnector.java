package com.htc.vr.sdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * A connector of the VR activity to a service, driven by the activity's lifecycle.
 */
interface VRServiceConnector {
    /**
     * savedInstanceState is null on a fresh start.
     */
    void onCreate(Activity activity, Bundle savedInstanceState);
    void onDestroy();
    void onVRActivityPause();
    void onVRActivityResume();
}
