/*
 * Merges two per-eye textures into one side-by-side compositor layer that is twice the eye width.
 * Callers draw each eye from their own GL thread: the call flushes, shares the caller's EGL
 * context with a rendering thread the first time, and then has that thread draw the texture into
 * its half. Buffers are swapped only after both halves are drawn, paired up by ready flags that
 * only the rendering thread touches. The Layer callbacks pass the compositor's surface to that
 * thread.
 */
package com.htc.vr.sdk

import android.opengl.EGL14
import android.opengl.GLES20
import android.util.Log
import android.view.Surface
import com.htc.vr.core.GLHelper
import com.htc.vr.core.IVRCompositorLayer
import com.htc.vr.core.TextureRenderer
import com.htc.vr.core.VRCompositor
import com.htc.vr.core.VRCompositorLayerConfig
import java.nio.FloatBuffer

class DoubleWideRenderer(compositor: VRCompositor) {

    private val mRenderingThread = RenderingThread()

    private val mLayer = Layer()

    private val mRenderer: TextureRenderer

    private val mTargetBufferLeft: FloatBuffer
    private val mTargetBufferRight: FloatBuffer

    /**
     * Only the context current at the first draw is captured; later draws never re-attach.
     */
    private var mContextAttached = false

    private var mLeftFrameReady = false
    private var mRightFrameReady = false

    init {
        val info = compositor.info
        // With an eye width of 1440, the layer is 2880 wide and one eye tall.
        val width = info.eyeWidth * 2
        val height = info.eyeHeight
        val config = VRCompositorLayerConfig()
        config.leftEyeTargets.add(VRCompositorLayerConfig.renderTargetLeftEye)
        config.rightEyeTargets.add(VRCompositorLayerConfig.renderTargetRightEye)
        compositor.registerLayer(mLayer, width, height, 0, config)
        mRenderer = TextureRenderer()
        mTargetBufferLeft = GLHelper.createDirectBuffer(VRCompositorLayerConfig.targetRectLeftHalf)
        mTargetBufferRight = GLHelper.createDirectBuffer(VRCompositorLayerConfig.targetRectRightHalf)
    }

    fun drawLeftEye(textureID: Int) {
        //ensure all caller's gl commands are flushed.
        GLES20.glFlush()
        attachContext()
        mRenderingThread.executeWait {
            // The renderer is initialized on first draw inside the block, so its GL setup runs on
            // the rendering thread.
            if (!mRenderer.initialized) {
                mRenderer.initialize()
            }
            // Drawing the same eye twice before the other eye overwrites that half, and the swap
            // still waits for the other eye.
            if (mLeftFrameReady) {
                Log.w(TAG, "drawLeftEye: drop previous left frame")
            }
            mRenderer.render(textureID, mTargetBufferLeft)
            mLeftFrameReady = true
            doCheckSwapBuffers()
        }
    }

    fun drawRightEye(textureID: Int) {
        //ensure all caller's gl commands are flushed.
        GLES20.glFlush()
        attachContext()
        mRenderingThread.executeWait {
            if (!mRenderer.initialized) {
                mRenderer.initialize()
            }
            if (mRightFrameReady) {
                Log.w(TAG, "drawRightEye: drop previous right frame")
            }
            mRenderer.render(textureID, mTargetBufferRight)
            mRightFrameReady = true
            doCheckSwapBuffers()
        }
    }

    /**
     * Ends the rendering thread and its EGL display; the renderer is not used again.
     */
    fun release() {
        mRenderingThread.quit()
    }

    //this is called in rendering thread
    private fun doCheckSwapBuffers() {
        // For the call order left, left, right, the second left logs a warning and the right draw
        // triggers one swap, after which both flags restart at false.
        if (mLeftFrameReady && mRightFrameReady) {
            mLeftFrameReady = false
            mRightFrameReady = false
            mRenderingThread.swapBuffers()
        }
    }

    private fun attachContext() {
        if (mContextAttached) {
            return
        }
        // This runs on the caller's thread, so it captures whatever context the caller has
        // current.
        val ctx = EGL14.eglGetCurrentContext()
        Log.i(TAG, "attach EGLContext from caller to renderer: $ctx")
        mRenderingThread.attachContext(ctx)
        mContextAttached = true
    }

    private inner class Layer : IVRCompositorLayer.Stub() {

        private var mSurface: Surface? = null

        /**
         * The surface comes from the compositor after registerLayer, and the rendering thread
         * needs it before it can swap.
         */
        override fun surfaceCreated(surface: Surface) {
            mSurface = surface
            mRenderingThread.attachSurface(surface)
        }

        override fun surfaceDestroyed() {
            mRenderingThread.detachSurface()
            mSurface = null
        }
    }
}
