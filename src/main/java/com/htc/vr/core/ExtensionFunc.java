/*
 * Owns a native object from the wvr_runtime library, created in the constructor and released in
 * finalize, and forwards init, quit and input-request calls to a Callback given at construction.
 * The static factories build InputAttribute arrays and values from id, capability and axis type.
 */
package com.htc.vr.core;

import android.content.Context;

public class ExtensionFunc {
    static final String TAG = "NopExtensionFunc";
    static { System.loadLibrary("wvr_runtime"); }
    /**
     * Native handle returned by nativeCreate; nativeDelete receives it.
     */
    private long ptr;
    private final Callback mCallback;

    interface Callback
    {
        int init(int version);
        void quit();
        boolean setInputRequest(int device_type, InputAttribute []inputRequest);
    }

    static private InputAttribute[] createInputAttributeArray(int size) {
        return (new InputAttribute[size]);
    }

    static private InputAttribute createInputAttribute(int id, int capability, int axisType) {
        return (new InputAttribute(id, capability, axisType));
    }

    private int init(int version) {
        return mCallback.init(version);
    }

    private void quit() {
        mCallback.quit();
    }

    private void setInputRequest(int device_type, InputAttribute []inputRequest) {
        mCallback.setInputRequest(device_type, inputRequest);
    }

    public ExtensionFunc(Context context, Callback cb) {
        ptr = nativeCreate();
        mCallback = cb;
    }

    @Override
    protected void finalize() {
        nativeDelete(ptr);
    }

    private native long nativeCreate();
    private native void nativeDelete(long ptr);

}
