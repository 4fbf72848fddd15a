/*
 * Manages overlays, each keyed by an integer id and made of two Android Surfaces backed by
 * external OES textures, and forwards every frame drawn into them to
 * VRPlatform.nativeSetOverlayEGLImage. The constructor must run on a thread with a current EGL
 * context; it starts a dedicated handler thread and hands it that context and the current draw
 * surface's config id. add, remove, setSurfaceSize and quit send their GL and SurfaceTexture work
 * to that handler, where frame callbacks also run. Public methods synchronize on this instance to
 * guard the overlay list; per-overlay pose and frame data share a separate lock.
 */
package com.htc.vr.sdk.overlay;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.htc.vr.sdk.VRPlatform;
import com.htc.vr.sdk.util.CustomizeHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class OverlaySurfaces
{
    private static final String TAG = "OverlaySurfaces";
    /**
     * Lookups scan this list in order and return the first entry with a matching id; add does not
     * check for an existing id, so callers can use containsId first.
     */
    private List<OverlaySurface> mOverlaySurfaces = new ArrayList<>();
    private CustomizeHandler mEglHandler;
    /**
     * Passed back to native code with every frame so it can tell which context the overlay belongs
     * to.
     */
    private int mContextId;

    /**
     * One overlay: entry i of mTextName, mSurfaceTexture and mSurface always belong together, for
     * i of 0 and 1.
     */
    class OverlaySurface
    {
        int mId;
        int[] mTextName = new int[2];
        SurfaceTexture []mSurfaceTexture = new SurfaceTexture[2];
        Surface []mSurface = new Surface[2];
        int mWidth;
        int mHeight;
        float[] mPose;
        long mTimestamp;
        /**
         * Guards mPose and mTimestamp, and the frame latch plus native call, so a frame is never
         * sent with a half-written pose.
         */
        final Object mSync = new Object();
        OverlaySurface(int id, int[] name)
        {
            mId = id;
            mWidth = 0;
            mHeight = 0;
            for (int i = 0; i < 2; i++) {
                mTextName[i] = name[i];
                // Each new frame is handed to the native overlay with this texture name.
                final int texName = mTextName[i];
                mSurfaceTexture[i] = new SurfaceTexture(texName);
                // Passing mEglHandler makes the callback run on the EGL thread, where the textures
                // were generated in add.
                mSurfaceTexture[i].setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener()
                {
                    @Override
                    public void onFrameAvailable(final SurfaceTexture surfaceTexture)
                    {
                        try {
                            synchronized (mSync) {
                                // Latches the newest buffer into this SurfaceTexture's texture
                                // before native code reads it by texName.
                                surfaceTexture.updateTexImage();
                                // mWidth and mHeight are the values last set by setSurfaceSize,
                                // and stay 0 until it is called; mPose stays null until setPose
                                // runs.
                                VRPlatform.nativeSetOverlayEGLImage(mContextId, id, texName, mWidth, mHeight, mPose, mTimestamp);
                            }
                        } catch (Exception e) {
                            // A failed frame is only logged; the listener stays installed, so
                            // later frames are still handled.
                            Log.w(TAG, "onFrameAvailable e = " + e);
                        }
                    }
                }, mEglHandler);
                mSurface[i] = new Surface(mSurfaceTexture[i]);
            }
        }

        void setPose(float[] pose, long timestamp) {
            synchronized (mSync) {
                if (mPose == null)
                    mPose = new float[pose.length];
                // Copying means the caller may reuse or change its array after the call without
                // affecting the pose sent with frames.
                mPose = Arrays.copyOf(pose, pose.length);
                mTimestamp = timestamp;
            }
        }

        /**
         * Must run on the EGL thread, because it deletes GL textures; quit and remove call it
         * through mEglHandler.
         */
        void release() {
            for (int i = 0; i < 2; i++) {
                int[] texIds = new int[] { mTextName[i] };
                GLES30.glDeleteTextures(1, texIds, 0 /* offset */);

                if (mSurfaceTexture[i] != null) {
                    mSurfaceTexture[i].detachFromGLContext();
                    mSurfaceTexture[i].release();
                }
                mSurfaceTexture[i] = null;

                if (mSurface[i] != null) {
                    mSurface[i].release();
                }
                mSurface[i] = null;
            }
        }
    }

    public OverlaySurfaces(final int contextId) {
        EGLDisplay eglDisplay = EGL14.eglGetCurrentDisplay();
        EGLContext eglContext = EGL14.eglGetCurrentContext();
        EGLSurface eglSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        // Fails early, because the handler thread needs a context to share and the config query
        // below needs a current surface.
        if(eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new IllegalArgumentException("EGL context is null");
        }
        // Get the current egl surface configuration.
        int configId[] = new int[1];
        // Reads the config id of the current draw surface into configId[0], which is passed to the
        // handler below.
        EGL14.eglQuerySurface(eglDisplay, eglSurface, EGL14.EGL_CONFIG_ID, configId, 0);

        mContextId = contextId;
        HandlerThread mHandlerThread = new HandlerThread("Overlay EGL Thread");
        mHandlerThread.start();
        mEglHandler = new CustomizeHandler(mHandlerThread.getLooper());
        // mEglHandler must share the same egl configuration and egl context.
        mEglHandler.setConfigFromSurface(configId[0]);
        // Config and shared context are set before any texture is created through this handler in
        // add.
        mEglHandler.shareEGLContext(eglContext);
    }

    /**
     * quit must be the last call: afterwards mEglHandler is null, so add, remove and
     * setSurfaceSize would throw.
     */
    public synchronized void quit() {

        mEglHandler.runOnThreadSync(new Runnable()
        {
            @Override
            public void run()
            {
                for (OverlaySurface overlaySurfaceIt : mOverlaySurfaces) {
                    overlaySurfaceIt.release();
                }
            }
        });

        // The list is cleared only after every overlay has been released on the EGL thread above.
        mOverlaySurfaces.clear();
        mEglHandler.quit();
        mEglHandler = null;
    }

    public synchronized boolean containsId(int id) {
        for (OverlaySurface overlaySurfaceIt : mOverlaySurfaces) {
            if (overlaySurfaceIt.mId == id) {
                return true;
            }
        }
        return false;
    }

    public synchronized void add(final int id) {
        mEglHandler.runOnThreadSync(new Runnable()
        {
            @Override
            public void run()
            {
                // Two textures are generated, one per Surface, both as external OES targets with
                // linear filtering and edge clamping, as SurfaceTexture frames need.
                int[] idTexs = new int[2];
                int id1[] = new int[1];
                GLES30.glGenTextures(1, id1, 0);
                GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, id1[0]);
                GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                int id2[] = new int[1];
                GLES30.glGenTextures(1, id2, 0);
                GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, id2[0]);
                GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                idTexs[0] = id1[0]; idTexs[1] = id2[0];
                // Built on the EGL thread, so its SurfaceTextures wrap the textures just generated
                // here.
                OverlaySurface overlaySurface = new OverlaySurface(id, idTexs);
                mOverlaySurfaces.add(overlaySurface);
                Log.d(TAG, "add() done mOverlaySurfaces.size() = " + mOverlaySurfaces.size());
            }
        });
    }

    public synchronized void remove(final int id) {
        mEglHandler.runOnThreadSync(new Runnable()
        {
            @Override
            public void run()
            {
                // The id must be present (see containsId); for an unknown id this lookup returns
                // null and release is called on null.
                OverlaySurface overlaySurface = getOverlaySurface(id);
                overlaySurface.release();
                mOverlaySurfaces.remove(overlaySurface);
                Log.d(TAG, "remove() done mOverlaySurfaces.size() = " + mOverlaySurfaces.size());
            }
        });
    }

    public synchronized boolean isSurfaceValid(int id) {
        // Returns false if either of the two Surfaces is invalid; the id must exist, since
        // getSurface returns null otherwise.
        for (Surface surfaceIt : getSurface(id)) {
            if (!surfaceIt.isValid()) {
                return false;
            }
        }
        return true;
    }

    public synchronized Surface[] getSurface(int id) {
        for (OverlaySurface overlaySurfaceIt : mOverlaySurfaces) {
            if (overlaySurfaceIt.mId == id) {
                // Returns the overlay's own array, not a copy, so release later nulls its entries
                // for the caller too.
                return overlaySurfaceIt.mSurface;
            }
        }
        return null;
    }

    public synchronized void setSurfaceSize(final int id, final int width, final int height) {

        // The lookup runs on the calling thread under this instance's lock; an unknown id is
        // logged and ignored.
        final OverlaySurface overlaySurface = getOverlaySurface(id);
        if (overlaySurface == null) {
            Log.e(TAG, "setSurfaceSize() cannot not overlaySurface which id = " + id);
            return;
        }
        Log.d(TAG, "setSurfaceSize() id = " + id + " width = " + width + " height = " + height);
        mEglHandler.runOnThreadSync(new Runnable()
        {
            @Override
            public void run()
            {
                overlaySurface.mWidth = width;
                overlaySurface.mHeight = height;
                for (int j = 0; j < 2; j++) {
                    // Resizes the buffers of both SurfaceTextures, while the stored width and
                    // height are what each later frame reports to native code.
                    overlaySurface.mSurfaceTexture[j].setDefaultBufferSize(width, height);
                }
            }
        });
    }

    public synchronized void setSurfacePose(final int id, final float[] pose, final long timestamp) {
        OverlaySurface overlaySurface = getOverlaySurface(id);
        // An unknown id is silently ignored, unlike setSurfaceSize, which logs it.
        if (overlaySurface != null) {
            overlaySurface.setPose(pose, timestamp);
        }
    }

    private OverlaySurface getOverlaySurface(int id) {
        for (OverlaySurface overlaySurfaceIt : mOverlaySurfaces) {
            if (overlaySurfaceIt.mId == id) {
                return overlaySurfaceIt;
            }
        }
        return null;
    }
}
