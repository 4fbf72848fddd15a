/*
 * Wraps the EGL14 calls that set up GLES 2 window rendering and turns each EGL failure into a
 * RuntimeException through checkError, with the error code shown in hex. getDefaultConfig picks
 * the config that createDefaultContext and createDefaultWindowSurface are then built with.
 * swapBuffers is called per frame on that surface. destroySurface and destroyContext release what
 * the create methods returned.
 */
package com.htc.vr.core

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.view.Surface

object EGLHelper {
    /**
     * An RGBA8888 window config that GLES 2 can render to.
     */
    fun getDefaultConfig(display: EGLDisplay): EGLConfig {
        // Key/value pairs ended by EGL_NONE; the channel sizes are minimums, so a config with more
        // bits can also match.
        val attributes = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_NONE)
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Asks for at most one config. When nothing matches, the call still succeeds with count 0,
        // configs[0] stays null and the throw below reports it.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)) {
            // eglGetError reports the failure of the last EGL call on this thread, so it has to be
            // read straight after the failing call.
            checkError()
        }
        return configs[0] ?: throw RuntimeException("no EGL config")
    }

    fun createDefaultContext(display: EGLDisplay, config: EGLConfig, shareContext: EGLContext): EGLContext {
        val attributes = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        // shareContext shares GL objects with an existing context; EGL14.EGL_NO_CONTEXT creates
        // one that shares nothing.
        val context = EGL14.eglCreateContext(display, config, shareContext, attributes, 0)
        checkError()
        return context ?: throw RuntimeException("no EGL context")
    }

    fun destroyContext(display: EGLDisplay, context: EGLContext) {
        if (!EGL14.eglDestroyContext(display, context)) {
            checkError()
        }
    }

    fun createDefaultWindowSurface(display: EGLDisplay, config: EGLConfig, surface: Surface): EGLSurface {
        val eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
        checkError()
        return eglSurface ?: throw RuntimeException("no EGL window surface")
    }

    fun destroySurface(display: EGLDisplay, surface: EGLSurface) {
        if (!EGL14.eglDestroySurface(display, surface)) {
            checkError()
        }
    }

    fun swapBuffers(display: EGLDisplay, surface: EGLSurface) {
        if (!EGL14.eglSwapBuffers(display, surface)) {
            checkError()
        }
    }

    fun checkError() {
        val error = EGL14.eglGetError()
        if (error != EGL14.EGL_SUCCESS) {
            // For example, error 12288 + 8 prints as "EGL error 0x3008".
            throw RuntimeException("EGL error 0x" + Integer.toHexString(error))
        }
    }
}
