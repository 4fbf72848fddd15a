/*
 * Renders each video frame into offscreen eye framebuffers for a VR display. initFrameBuffer must
 * run first: it sizes the framebuffers and builds per-eye projection matrices from field-of-view
 * angles. render then takes one of two paths. It either splits a side-by-side source texture so
 * each eye framebuffer samples its own half, or it draws the whole frame into one full-size
 * framebuffer, optionally blending per-eye loading content over it. Each render call ends by
 * swapping the shared EGL buffers, and release frees all three framebuffers.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import android.graphics.Matrix;
import android.opengl.GLES20;

import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;
import com.evvirex.cloudlarkxrkit.render.GlRectDrawer;
import com.evvirex.cloudlarkxrkit.render.GlTextureFrameBuffer;
import com.evvirex.cloudlarkxrkit.render.GlUtil;
import com.evvirex.cloudlarkxrkit.render.RendererCommon;

import java.nio.FloatBuffer;

class StreamRender {
    /**
     * Texture coordinates covering the left half of a side-by-side frame (u from 0 to 0.5, full
     * v), so the left eye samples only that half.
     */
    private static final FloatBuffer LEFT_RECTANGLE_TEXTURE_BUFFER = GlUtil.createFloatBuffer(new float[]{
            0.0f, 0.0f,         // bottom left
            0.5f, 0.0f,         // bottom right
            0.0f, 1.0f,         // top left
            0.5f, 1.0f          // top right
    });
    /**
     * Same quad for the right half, with u from 0.5 to 1.
     */
    private static final FloatBuffer RIGHT_RECTANGLE_TEXTURE_BUFFER = GlUtil.createFloatBuffer(new float[]{
            0.5f, 0.0f,        // bottom left
            1.0f, 0.0f,        // bottom right
            0.5f, 1.0f,        // top left
            1.0f, 1.0f         // top right
    });
    /**
     * Each eye framebuffer is half the surface width; mGlTextureFrameBuffer below covers the full
     * surface.
     */
    private final GlTextureFrameBuffer mLeftEyeTextureFrameBuffer = new GlTextureFrameBuffer(GLES20.GL_RGB);
    private final GlTextureFrameBuffer mRightEyeTextureFrameBuffer = new GlTextureFrameBuffer(GLES20.GL_RGB);
    private final GlTextureFrameBuffer mGlTextureFrameBuffer = new GlTextureFrameBuffer(GLES20.GL_RGB);
    private final GlRectDrawer mDrawer = new GlRectDrawer();

    /**
     * Defaults used until initFrameBuffer; the eye width is half the surface width, for example
     * 1920 gives 960.
     */
    private int mSurfaceWidth = 1920;
    private int mSurfaceHeight = 1080;
    private int mEyeSurfaceWidth = 960;
    private int mEyeSurfaceHeight = 1080;

    /**
     * Projection-view matrices from setUpFov; they are used only when compositing loading content
     * in the stereo-model path.
     */
    private float[] mProjectionLeftMatrix = new float[16];
    private float[] mProjectionRightMatrix = new float[16];

    /**
     * Turns each angle in degrees into its tangent, which is the near-plane extent at distance 1.
     * Left and bottom are negated, so all four angles are expected as positive magnitudes; 45
     * degrees gives tan 1, a frustum from -1 to 1. The camera sits at z = 1.001 looking at the
     * origin, so geometry at z = 0 lies just past the near plane at 1 and well before the far
     * plane at 10.
     */
    private float[] setUpFov(Render.FovAgl fovAgl) {
        float left = (float) Math.tan(Math.toRadians(fovAgl.left));
        float right = (float) Math.tan(Math.toRadians(fovAgl.right));
        float top = (float) Math.tan(Math.toRadians(fovAgl.top));
        float bottom = (float) Math.tan(Math.toRadians(fovAgl.bottom));

        float[] frustum = new float[16];
        android.opengl.Matrix.frustumM(frustum, 0, -left, right, -bottom, top, 1.0f, 10f);

        float[] view = new float[16];
        android.opengl.Matrix.setLookAtM(view, 0, 0f, 0f, 0.001f + 1.f, 0f, 0f, 0f, 0f, 1.0f, 0f);

        float[] projView = new float[16];
        android.opengl.Matrix.multiplyMM(projView, 0, frustum, 0, view, 0);

        return projView;
    }

    StreamRender() {
    }


    void initFrameBuffer(int surfaceWidth, int surfaceHeight, Render.RenderInfo renderInfo) {
        mSurfaceWidth = surfaceWidth;
        mSurfaceHeight = surfaceHeight;
        // Integer division drops the odd pixel: a width of 1081 gives eye buffers 540 wide.
        mEyeSurfaceWidth = surfaceWidth / 2;
        mEyeSurfaceHeight = surfaceHeight;

        mProjectionLeftMatrix = setUpFov(renderInfo.fovLeft);
        mProjectionRightMatrix = setUpFov(renderInfo.fovRight);

        mLeftEyeTextureFrameBuffer.init(mEyeSurfaceWidth, mSurfaceHeight);
        mRightEyeTextureFrameBuffer.init(mEyeSurfaceWidth, mSurfaceHeight);

        mGlTextureFrameBuffer.init(mSurfaceWidth, mSurfaceHeight);
    }

    int getRenderTexture() {
        return mGlTextureFrameBuffer.getTextureId();
    }

    int getLeftRenderTexture() {
        return mLeftEyeTextureFrameBuffer.getTextureId();
    }

    int getRightRenderTexture() {
        return mRightEyeTextureFrameBuffer.getTextureId();
    }

    /**
     * isOES chooses the external-texture draw path over the RGB one, and isFlipV swaps in the
     * vertically flipped texture matrix.
     */
    void render(int textureId, boolean isOES, boolean isStereoModel, boolean isFlipV, LoadingRender loadingRender) {
        final boolean willRenderLoading = loadingRender != null && loadingRender.shoudRenderLoading();
        // GL state is set on every frame. Scissor is disabled, so the later glScissor calls do not
        // clip anything.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        final float[] drawMatrix = isFlipV ? mFlipDrawMatrix : mDrawMatrix;

        if (isStereoModel) {
            // Loading case: both eye buffers are filled with loading content, and the video goes
            // into the full buffer. Each eye buffer is then blended on top with its projection and
            // the loading alpha, the left eye at x = 0 and the right eye at x = mEyeSurfaceWidth.
            if (willRenderLoading) {
                renderStereo(mLeftEyeTextureFrameBuffer, true, loadingRender);
                renderStereo(mRightEyeTextureFrameBuffer, false, loadingRender);

                mGlTextureFrameBuffer.bind();
                GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
                GLES20.glScissor(0, 0, mSurfaceWidth, mSurfaceHeight);
                GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                if (isOES) {
                    mDrawer.drawOes(textureId, drawMatrix, mSurfaceWidth, mSurfaceHeight,
                            0, 0, mSurfaceWidth, mSurfaceHeight);
                } else {
                    mDrawer.drawRgb(textureId, drawMatrix, mSurfaceWidth, mSurfaceHeight,
                            0, 0, mSurfaceWidth, mSurfaceHeight);
                }

                mDrawer.drawRgb(mLeftEyeTextureFrameBuffer.getTextureId(), mProjectionLeftMatrix, mDrawMatrix, loadingRender.getAlpha(),
                        mEyeSurfaceWidth, mEyeSurfaceHeight, 0, 0, mEyeSurfaceWidth, mEyeSurfaceHeight, null);

                mDrawer.drawRgb(mRightEyeTextureFrameBuffer.getTextureId(), mProjectionRightMatrix, mDrawMatrix, loadingRender.getAlpha(),
                        mEyeSurfaceWidth, mEyeSurfaceHeight, mEyeSurfaceWidth, 0, mEyeSurfaceWidth, mEyeSurfaceHeight, null);
                mGlTextureFrameBuffer.unbind();
            } else {
                mGlTextureFrameBuffer.bind();
                GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                if (isOES) {
                    mDrawer.drawOes(textureId, drawMatrix, mSurfaceWidth, mSurfaceHeight,
                            0, 0, mSurfaceWidth, mSurfaceHeight);
                } else {
                    mDrawer.drawRgb(textureId, drawMatrix, mSurfaceWidth, mSurfaceHeight,
                            0, 0, mSurfaceWidth, mSurfaceHeight);
                }
                mGlTextureFrameBuffer.unbind();
            }
        } else {
            // Side-by-side source: each eye buffer receives its half of the texture. The full
            // framebuffer is not drawn in this path, so getRenderTexture still returns the last
            // frame drawn there.
            renderStereo(mLeftEyeTextureFrameBuffer, textureId, true, isOES, drawMatrix, loadingRender);
            renderStereo(mRightEyeTextureFrameBuffer, textureId, false, isOES, drawMatrix, loadingRender);
        }

        // Runs for both paths, after all framebuffers have been unbound.
        EglUtils.getEglBase().swapBuffers();
    }

    /**
     * Loading-only eye pass: the buffer is cleared to opaque black, and a null loadingRender
     * leaves it that way.
     */
    private void renderStereo(GlTextureFrameBuffer eyeTextureFrameBuffer, boolean left, LoadingRender loadingRender) {
        eyeTextureFrameBuffer.bind();
        GLES20.glViewport(0, 0, mEyeSurfaceWidth, mSurfaceHeight);
        GLES20.glScissor(0, 0, mEyeSurfaceWidth, mSurfaceHeight);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (loadingRender != null) {
            loadingRender.renderStereo(left);
        }
        eyeTextureFrameBuffer.unbind();
    }

    /**
     * The video half is drawn at full alpha first, then the loading overlay, so the overlay lands
     * on top of the video.
     */
    private void renderStereo(GlTextureFrameBuffer eyeTextureFrameBuffer, int textureId, boolean left, boolean isOES, float[] textureMatrix, LoadingRender loadingRender) {
        eyeTextureFrameBuffer.bind();
        GLES20.glViewport(0, 0, mEyeSurfaceWidth, mSurfaceHeight);
        GLES20.glScissor(0, 0, mEyeSurfaceWidth, mSurfaceHeight);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if (isOES) {
            mDrawer.drawOes(textureId, textureMatrix, 1.0f, mEyeSurfaceWidth, mSurfaceHeight,
                    0, 0, mEyeSurfaceWidth, mSurfaceHeight, left ? LEFT_RECTANGLE_TEXTURE_BUFFER : RIGHT_RECTANGLE_TEXTURE_BUFFER);
        } else {
            mDrawer.drawRgb(textureId, textureMatrix, 1.0f, mEyeSurfaceWidth, mSurfaceHeight,
                    0, 0, mEyeSurfaceWidth, mSurfaceHeight, left ? LEFT_RECTANGLE_TEXTURE_BUFFER : RIGHT_RECTANGLE_TEXTURE_BUFFER);
        }

        if (loadingRender != null) {
            loadingRender.renderStereo(left);
        }
        eyeTextureFrameBuffer.unbind();
    }

    /**
     * The renderer must be reinitialised with initFrameBuffer before any further render call.
     */
    void release() {
        mLeftEyeTextureFrameBuffer.release();
        mRightEyeTextureFrameBuffer.release();
        mGlTextureFrameBuffer.release();
    }

    /**
     * Identity and vertically flipped texture matrices, built once in the instance initializer
     * below.
     */
    private final float[] mDrawMatrix;
    private final float[] mFlipDrawMatrix;

    {
        Matrix renderMatrix = new Matrix();
        renderMatrix.reset();
        // Converted before any transform is applied, so mDrawMatrix stays the identity.
        mDrawMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(renderMatrix);
        // Translating to the centre, scaling y by -1 and translating back maps v to 1 - v; for
        // example v = 0.25 becomes 0.75, while u is unchanged.
        renderMatrix.preTranslate(0.5f, 0.5f);
        renderMatrix.preScale(1f, -1f);
        renderMatrix.preTranslate(-0.5f, -0.5f);
        mFlipDrawMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(renderMatrix);
    }
}
