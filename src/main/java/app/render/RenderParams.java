/*
 * Owns the GL render targets and matrices that turn one incoming video texture into per-eye or
 * combined frames. configure sets the sizes and resizes every target. renderFrame then takes one
 * of two paths. It either draws each eye's half of the source into that eye's RGB target through
 * drawEye, or, in overlay mode, draws the whole source into the full-size overlay target and can
 * blend a loading animation on top from the two RGBA targets that clearTarget fills. All draw
 * paths read the shared size fields and the fixed identity and flip matrices.
 */
package app.render;

import gl.MatrixConverter;
import gl.TextureDrawer;
import gl.TextureLoader;
import gl.TextureTarget;
import com.evvirex.cloudlarkxrkit.vrcontexts.LoadingRenderer;

import java.nio.FloatBuffer;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES20.GL_CULL_FACE;
import static android.opengl.GLES20.GL_DEPTH_TEST;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA;
import static android.opengl.GLES20.GL_RGB;
import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_SRC_ALPHA;
import static android.opengl.GLES20.glBlendFunc;
import static android.opengl.GLES20.glClear;
import static android.opengl.GLES20.glClearColor;
import static android.opengl.GLES20.glEnable;
import static android.opengl.GLES20.glViewport;
import static android.opengl.GLES30.GL_COLOR_ATTACHMENT0;
import static android.opengl.GLES30.glDrawBuffers;

// 管理形状、视口配置、渲染目标（RT）等渲染参数
public class RenderParams {
    /**
     * Texture coordinates as four (u,v) pairs: the left set spans u 0 to 0.5 and the right set 0.5
     * to 1, so each eye samples its own half of a side-by-side source.
     */
    public static final FloatBuffer leftUvs = TextureLoader.toFloatBuffer(new float[]{0,0,  0.5f,0,  0,1,  0.5f,1});
    public static final FloatBuffer rightUvs = TextureLoader.toFloatBuffer(new float[]{0.5f,0,  1,0,  0.5f,1,  1,1});

    public final TextureDrawer drawer;

    // 整幅画面尺寸（左右两只眼睛）
    public int fullWidth; // 默认 1920
    public int fullHeight; // 默认 1080

    // 单只眼睛的尺寸
    public int eyeWidth; // 默认 960
    public int eyeHeight; // 默认 1080

    /**
     * drawEye writes into the per-eye RGB targets. The RGBA pair holds loader frames on a
     * transparent clear so they can be alpha-blended. The overlay target is the only one sized to
     * the full width.
     */
    public final TextureTarget leftRgbTarget = new TextureTarget(GL_RGB);
    public final TextureTarget rightRgbTarget = new TextureTarget(GL_RGB);
    public final TextureTarget leftRgbaTarget = new TextureTarget(GL_RGBA);
    public final TextureTarget rightRgbaTarget = new TextureTarget(GL_RGBA);
    public final TextureTarget overlayRgbTarget = new TextureTarget(GL_RGB);

    public RenderParams() {
        drawer = new TextureDrawer();

        fullWidth = 1920;
        fullHeight = 1080;
        // Integer division: 1920 gives 960 per eye, and an odd width such as 1921 also gives 960,
        // dropping one column.
        eyeWidth = fullWidth/2;
        eyeHeight = fullHeight;

        // 后续使用的一些常用矩阵
        {
            android.graphics.Matrix m = new android.graphics.Matrix();
            m.reset();
            // Captured before the pre-operations below change m, so this copy stays the identity.
            identityMatrix = MatrixConverter.toGlMatrix(m);
            // 绕中心上下翻转
            m.preTranslate(0.5f, 0.5f);
            m.preScale(1f, -1f);
            m.preTranslate(-0.5f, -0.5f);
            // Each pre-operation applies before those already in m, so the last translate runs
            // first and a point maps y to 1-y: y=0.25 becomes 0.75 while x stays put.
            flipMatrix = MatrixConverter.toGlMatrix(m);
        }
    }

    // 以下字段是常用矩阵
    public final float[] identityMatrix;
    public final float[] flipMatrix;

    // 由左右上下四个视野角度计算投影矩阵与视图矩阵的乘积
    public final float[] buildProjectionMatrix(FovAngles fov)
    {
        float[] projectionMatrix = new float[16];

        // Angles are read as degrees. Left and bottom are negated in frustumM, so a positive angle
        // on every side widens the view outward.
        final float tanAngleLeft = (float) Math.tan(Math.toRadians(fov.left));
        final float tanAngleRight = (float) Math.tan(Math.toRadians(fov.right));
        final float tanAngleTop = (float) Math.tan(Math.toRadians(fov.top));
        final float tanAngleBottom = (float) Math.tan(Math.toRadians(fov.bottom));
        // With the near plane at 1, the frustum bounds equal the tangents: 45 degrees on left and
        // right gives tan 1, bounds -1 to 1, and a 90 degree horizontal view.
        android.opengl.Matrix.frustumM(projectionMatrix, 0, -tanAngleLeft, tanAngleRight, -tanAngleBottom, tanAngleTop, 1.0f, 10.0f);

        // 视图矩阵：相机位于 z = 1.001 处看向原点
        float[] lookAt = new float[16];
        // Placing the eye 1.001 from the origin keeps geometry at z=0 just beyond the near plane
        // at distance 1, so it is not clipped.
        float viewZ = 1.0f + 1e-3f;
        android.opengl.Matrix.setLookAtM(lookAt, 0, 0, 0, viewZ, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);

        // 投影矩阵乘以视图矩阵
        float[] projectionMatrixOut = new float[16];
        // The product is projection times view, so a vertex is transformed by the view first.
        android.opengl.Matrix.multiplyMM(projectionMatrixOut, 0, projectionMatrix, 0, lookAt, 0);

        return projectionMatrixOut;
    }

    /**
     * Splits the width in half per eye and resizes every target to the new sizes; call it before
     * renderFrame so the targets match the viewport sizes used while drawing.
     */
    public void configure(int width, int height, ViewConfig viewConfig) {
        fullWidth = width;
        fullHeight = height;
        eyeWidth = fullWidth/2;
        eyeHeight = fullHeight;

        // 计算结果未被使用
        buildProjectionMatrix(viewConfig.fovLeft);
        buildProjectionMatrix(viewConfig.fovRight);

        leftRgbTarget.resize(eyeWidth, fullHeight);
        rightRgbTarget.resize(eyeWidth, fullHeight);
        leftRgbaTarget.resize(eyeWidth, fullHeight);
        rightRgbaTarget.resize(eyeWidth, fullHeight);
        overlayRgbTarget.resize(fullWidth, fullHeight);
    }

    /**
     * Clears to alpha 0 instead of opaque black, so when renderFrame blends this target the video
     * stays visible wherever the loader drew nothing.
     */
    public final void clearTarget(TextureTarget target, boolean left, LoadingRenderer loading) {
        target.bind();
        glViewport(0,0, eyeWidth, fullHeight);
        glClearColor(0, 0, 0, 0);
        glClear(GL_COLOR_BUFFER_BIT);
        if (loading != null)
            loading.drawFrame(left);
        target.unbind();
    }

    /**
     * Clears to opaque black, then draws the half of the source chosen by left. rotate selects the
     * OES path, and a given loader is drawn over the video in the same target.
     */
    public final void drawEye(TextureTarget target, int texTarget, boolean left, boolean rotate, float[] texTransformMatrix, LoadingRenderer loading) {
        target.bind();

        glDrawBuffers(1, new int[] {GL_COLOR_ATTACHMENT0}, 0);
        glViewport(0,0, eyeWidth, fullHeight);
        glClearColor(0, 0, 0, 1);
        glClear(GL_COLOR_BUFFER_BIT);
        if (rotate) {
            drawer.drawOes(texTarget, MatrixConverter.toGlMatrix(new android.graphics.Matrix()), texTransformMatrix, 1f, eyeWidth, fullHeight,
                    0, 0, eyeWidth, fullHeight, left ? leftUvs : rightUvs);
        } else {
            drawer.draw(texTarget, texTransformMatrix, 1f, eyeWidth, fullHeight,
                    0, 0, eyeWidth, fullHeight, left ? leftUvs : rightUvs);
        }
        if (loading != null)
            loading.drawFrame(left);

        target.unbind();
    }

    public void renderFrame(int texTarget, boolean rotate, boolean doOverlay, boolean flip, LoadingRenderer loading) {
        // 检查加载画面是否仍需显示
        boolean shouldDrawLoader = loading != null && loading.frameCount < 200;

        glEnable(GL_DEPTH_TEST);
        glEnable(GL_CULL_FACE);
        glEnable(GL_BLEND);
        // Standard alpha blending, output = src*alpha + dst*(1-alpha), which the fadeAlpha
        // composites below depend on.
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        // When flip is set, every draw path below uses the vertical flip matrix as the source
        // texture transform.
        float[] bkgMatrix = flip ? flipMatrix : identityMatrix;
        // 叠加模式：整幅画面绘制到同一个目标
        if (doOverlay) {
            // 加载画面可见时，先把加载画面画到左右眼的 RGBA 目标，再叠加到整幅画面上
            if (shouldDrawLoader) {
                // The loader frames are rendered into the RGBA targets before the overlay target
                // is bound, because they are read back as textures while compositing below.
                clearTarget(leftRgbaTarget, true, loading);
                clearTarget(rightRgbaTarget, false, loading);

                overlayRgbTarget.bind();
                glViewport(0,0, fullWidth, fullHeight);
                glClearColor(0, 0, 0, 1);
                glClear(GL_COLOR_BUFFER_BIT);

                if (rotate) {
                    drawer.drawOes(texTarget, MatrixConverter.toGlMatrix(new android.graphics.Matrix()), bkgMatrix, 1f, fullWidth, fullHeight,
                            0, 0, fullWidth, fullHeight, null);
                } else {
                    drawer.drawWithTransform(texTarget, MatrixConverter.toGlMatrix(new android.graphics.Matrix()), bkgMatrix, 1f, fullWidth, fullHeight,
                            0, 0, fullWidth, fullHeight, null);
                }

                // Drawn after the video so that blending lays the loader on top at
                // loading.fadeAlpha(). The left eye sits at x=0 and the right eye at x=eyeWidth,
                // e.g. 960 for a 1920 frame.
                drawer.draw(leftRgbaTarget.textureId, identityMatrix,
                        loading.fadeAlpha(),
                        eyeWidth, eyeHeight, 0, 0, eyeWidth, eyeHeight, null);

                drawer.draw(rightRgbaTarget.textureId, identityMatrix,
                        loading.fadeAlpha(),
                        eyeWidth, eyeHeight, eyeWidth, 0, eyeWidth, eyeHeight, null);

                overlayRgbTarget.unbind();
            }
            else {
                overlayRgbTarget.bind();

                glClearColor(0, 0, 0, 1);
                glClear(GL_COLOR_BUFFER_BIT);

                if (rotate) {
                    drawer.drawOes(texTarget, MatrixConverter.toGlMatrix(new android.graphics.Matrix()), bkgMatrix, 1f, fullWidth, fullHeight,
                            0, 0, fullWidth, fullHeight, null);
                } else {
                    drawer.drawWithTransform(texTarget, MatrixConverter.toGlMatrix(new android.graphics.Matrix()), bkgMatrix, 1f, fullWidth, fullHeight,
                            0, 0, fullWidth, fullHeight, null);
                }
                overlayRgbTarget.unbind();
            }
        }
        else {
            // 分别渲染左右眼
            drawEye(leftRgbTarget, texTarget, true, rotate, bkgMatrix, loading);
            drawEye(rightRgbTarget, texTarget, false, rotate, bkgMatrix, loading);
        }
    }
}
