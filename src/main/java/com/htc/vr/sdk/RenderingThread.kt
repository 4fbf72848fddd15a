/*
 * Runs every EGL call on a dedicated handler thread that owns one display, config, context and
 * window surface. The public methods only log and post lambdas to that thread's looper, which runs
 * them one at a time in posting order. The constructor posts display initialization first. The
 * context and the surface can be attached in either order, and they are made current only once
 * both exist. `mAttached` gates `execute`, `executeWait` and `swapBuffers`, so commands posted
 * before both are present are dropped. Destroying either one first unbinds the current pair, and
 * `quit` tears down what remains and then terminates the display.
 */
package com.htc.vr.sdk

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface

import com.htc.vr.core.EGLHelper

import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

internal class RenderingThread {
    private val mHandlerThread: HandlerThread = HandlerThread("double-wide-renderer")
    private val mHandler: Handler
    private var mAttached: Boolean = false
    private lateinit var mConfig: EGLConfig
    private var mDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var mSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    private var mContext: EGLContext = EGL14.EGL_NO_CONTEXT

    init {
        mHandlerThread.start()

        mHandler = Handler(mHandlerThread.looper)
        // Posted before anything else can be, so every later task finds `mDisplay` and the
        // lateinit `mConfig` already set.
        mHandler.post{ doInitialize() }
    }

    fun attachContext(shareContext: EGLContext = EGL14.EGL_NO_CONTEXT) {
        android.util.Log.d("VRCORE", "RenderingThread attachContext: shareContext=$shareContext")

        mHandler.post {
            // A second attach without a detach fails this check, and it throws on the handler
            // thread rather than in the caller.
            check(mContext == EGL14.EGL_NO_CONTEXT)
            mContext = EGLHelper.createDefaultContext(mDisplay, mConfig, shareContext)
            // This binds only if a surface is already there; otherwise `attachSurface` does the
            // binding later.
            doAttachThread()
        }
    }

    fun detachContext() {
        android.util.Log.d("VRCORE", "RenderingThread detachContext")

        mHandler.post {
            check(mContext != EGL14.EGL_NO_CONTEXT)
            doDestroyContext()
        }
    }

    fun attachSurface(surface: Surface) {
        android.util.Log.d("VRCORE", "RenderingThread attachSurface: surface=$surface")

        mHandler.post {
            check(mSurface == EGL14.EGL_NO_SURFACE)
            mSurface = EGLHelper.createDefaultWindowSurface(mDisplay, mConfig, surface)
            doAttachThread()
        }
    }

    fun detachSurface() {
        android.util.Log.d("VRCORE", "RenderingThread detachSurface")

        // Unlike the other attach and detach calls, this one blocks the caller until the surface
        // is destroyed. A failed check reaches the caller as an `ExecutionException` from `get()`.
        val task = FutureTask<Unit> {
            check(mSurface != EGL14.EGL_NO_SURFACE)
            doDestroySurface()
        }

        // After quit nothing is posted, and nothing is waited for.
        if (mHandler.post(task)) task.get()
    }

    fun execute(command: () -> Unit) {
        mHandler.post {
            if (mAttached) {
                command()
            }
        }
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    fun executeWait(command: () -> Unit) {
        // When nothing is attached, the command is skipped, but the task still completes, so
        // `get()` returns instead of hanging.
        val task = FutureTask<Unit> { if (mAttached) { command() } }
        if (mHandler.post(task)) task.get()
    }

    fun swapBuffers() {
        mHandler.post {
            if (mAttached) {
                EGLHelper.swapBuffers(mDisplay, mSurface)
            }
        }
    }

    /**
     * Destroys what is still attached, terminates the display and ends the thread once the work
     * already posted has run.
     */
    fun quit() {
        mHandler.post {
            if (mSurface != EGL14.EGL_NO_SURFACE) doDestroySurface()
            if (mContext != EGL14.EGL_NO_CONTEXT) doDestroyContext()
            doTerminate()
        }
        // `quitSafely` lets the tasks already queued run first, including the teardown just
        // posted. Posts after this point return false.
        mHandlerThread.quitSafely()
    }

    private fun doInitialize() {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(mDisplay != EGL14.EGL_NO_DISPLAY)

        val version = IntArray(2)
        // The major version is written to index 0 and the minor version to index 1 of the same
        // array.
        if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
            EGLHelper.checkError()
        }

        mConfig = EGLHelper.getDefaultConfig(mDisplay)
    }

    private fun doDestroySurface() {
        doDetachThread()
        EGLHelper.destroySurface(mDisplay, mSurface)
        mSurface = EGL14.EGL_NO_SURFACE
    }

    private fun doDestroyContext() {
        doDetachThread()
        EGLHelper.destroyContext(mDisplay, mContext)
        mContext = EGL14.EGL_NO_CONTEXT
    }

    private fun doTerminate() {
        // These checks hold after `quit`, because its task destroys the surface and the context
        // before calling this.
        check(mSurface == EGL14.EGL_NO_SURFACE)
        check(mContext == EGL14.EGL_NO_CONTEXT)
        check(!mAttached)

        if (!EGL14.eglTerminate(mDisplay)) {
            EGLHelper.checkError()
        }
        mDisplay = EGL14.EGL_NO_DISPLAY
    }

    private fun doAttachThread() {
        // The early return makes repeated attach calls harmless once the context and surface are
        // bound.
        if (mAttached) {
            return
        } else if (mContext != EGL14.EGL_NO_CONTEXT &&
                mSurface != EGL14.EGL_NO_SURFACE) {
            // The same window surface is used for both drawing and reading.
            if (!EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
                EGLHelper.checkError()
            }

            mAttached = true
        }
    }

    private fun doDetachThread() {
        // This returns early when nothing was ever bound, for example when the context is
        // destroyed before any surface was attached.
        if (!mAttached) {
            return
        }

        if (!EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            EGLHelper.checkError()
        }

        mAttached = false
    }
}
