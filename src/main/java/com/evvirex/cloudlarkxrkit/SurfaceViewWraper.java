package com.evvirex.cloudlarkxrkit;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.util.Log;
import android.view.Surface;

import com.evvirex.cloudlarkxrkit.eglutils.EglContextHolder;
import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;

public class SurfaceViewWraper {
    public SurfaceTexture surfaceTexture = null;
    public Surface surface = null;
    public int textureId = 0;

    public Surface getSurface() {
        return surface;
    }

    public SurfaceTexture getSurfaceTexture(){
        return surfaceTexture;
    }

    public int getTexture(){
        return textureId;
    }

    /**
     * Needs the shared EGL context. Without it, or when making it current or generating the
     * texture fails, this returns early and surface and surfaceTexture stay null.
     */
    public void init(long nativePtr) {

        Log.d("SurfaceViewWraper", "SurfaceViewWraper nativePtr" + nativePtr);
        if (!EglUtils.isContextInited()) {
            Log.e("SurfaceViewWraper", "create surfaceview wraper failed. egl shared context not inited.");
            return;
        }
        try {
            ((EglContextHolder) EglUtils.getEglBase()).makeCurrent();
            // SurfaceTexture needs an external OES texture. The context is made current first,
            // because GL calls act only on the current thread's context.
            textureId =  EglUtils.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            surfaceTexture = new SurfaceTexture(textureId);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SurfaceViewWraper", "init egl and gen texture failed." + e.getMessage());
            return;
        }
        surfaceTexture.setOnFrameAvailableListener(surfaceTexture -> {

        });
        surface = new Surface(surfaceTexture);

        Log.d("SurfaceViewWraper", "SurfaceViewWraper init success " + nativePtr +" texture " + textureId);

    }

    /**
     * updateTexImage must run on a thread where the GL context that owns textureId is current.
     */
    public void  updateTexture(){
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
        }
    }

    public void release (){
        Log.v("SurfaceViewWraper", "release");
        // The texture is deleted and the surfaces released before the references are dropped.
        // textureId 0 then marks that nothing is held.
        EglUtils.releseTexture(textureId);
        if (surface != null) {
            surface.release();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = null;
        surface = null;
        textureId = 0;
    }
}
