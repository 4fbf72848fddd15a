/*
 * Keeps a Context and exposes one native query; calling that query fails unless its native library
 * is already loaded into the process.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.util.Log;

public class JNIBridge {

    private static final String TAG = "JNIBridge";
    private Context mCtx = null;

    public JNIBridge(Context ctx) {
        Log.d(TAG, "JNIBridge()");
        mCtx = ctx;
    }

    /**
     * Native check for 6DoF on the HMD.
     */
    public native boolean checkHMD6DoF();

}
