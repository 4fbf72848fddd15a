/*
 * Passes decoded frames to native code. createSurface wraps a GL texture in a SurfaceTexture and a
 * Surface that a decoder can render into. Each frame-available callback is forwarded to the native
 * _onFrameAvailable together with the id given at construction.
 */
package com.jalnozo.CloudXRClient;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

public class MediaCodecHelper implements SurfaceTexture.OnFrameAvailableListener {
    public static final String TAG = "MediaCodecHelper";
    long mId = 0;

    SurfaceTexture mOutputTexture = null;
    Surface mOutputSurface = null;

    public MediaCodecHelper(long codec) {
        mId = codec;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        _onFrameAvailable(mId, surfaceTexture);
    }

    public Surface createSurface(int texture) {
        Log.i(TAG, "Creating surfaces for codecId: " + mId + " textureId: " + texture );
        synchronized (this) {
            // Registering this object as the listener is what routes each new frame to
            // onFrameAvailable.
            mOutputTexture = new SurfaceTexture(texture);
            mOutputTexture.setOnFrameAvailableListener(this);
            mOutputSurface = new Surface(mOutputTexture);
            return mOutputSurface;
        }
    }

    private static native void _onFrameAvailable(long codec, SurfaceTexture surfaceTexture);


}
