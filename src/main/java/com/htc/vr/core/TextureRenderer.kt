/*
 * Draws a texture over the whole viewport with OpenGL ES 2.0. It picks a sampler2D or external-OES
 * fragment shader from the target given at construction. initialize must run with a current GL
 * context before render, and terminate deletes the program. The initialized flag enforces this
 * order through check, which throws IllegalStateException. render binds the texture to unit 0,
 * draws six vertices from the two buffers, then unbinds and disables everything it enabled.
 */
package com.htc.vr.core

import android.opengl.GLES11Ext
import android.opengl.GLES20
import java.nio.FloatBuffer

class TextureRenderer(private val mTarget: Int = GLES20.GL_TEXTURE_2D) {
    private var mProgram: Int = 0
    private var aPosition: Int = 0
    private var aTexCoordinate: Int = 0
    private var uTexture: Int = 0

    var positionBuffer = DEFAULT_POSITIONS
    var texCoordinatesBuffer = DEFAULT_TEXCOORDINATES

    var initialized = false
        private set

    fun initialize() {
        // A second call throws, so a new program is never loaded over the current one.
        check(!initialized)
        initialized = true

        // Only GL_TEXTURE_EXTERNAL_OES gets the samplerExternalOES shader; any other target uses
        // the sampler2D one.
        val program = if (mTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
            GLHelper.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER_OES)
        else
            GLHelper.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER)

        mProgram = program
        aPosition = GLES20.glGetAttribLocation(program, "aPosition").also { GLHelper.checkError() }
        aTexCoordinate = GLES20.glGetAttribLocation(mProgram, "aTexCoordinate").also { GLHelper.checkError() }
        uTexture = GLES20.glGetUniformLocation(mProgram, "uTexture").also { GLHelper.checkError() }
    }

    fun terminate() {
        check(initialized)
        initialized = false

        // Only the program is freed; the cached attribute and uniform locations stay stale until
        // initialize runs again.
        GLES20.glDeleteProgram(mProgram)
        GLHelper.checkError()
        mProgram = 0
    }

    fun render(textureID: Int,
               position: FloatBuffer = positionBuffer,
               texCoords: FloatBuffer = texCoordinatesBuffer) {
        check(initialized)

        GLES20.glUseProgram(mProgram)
        GLHelper.checkError()

        GLES20.glEnableVertexAttribArray(aPosition)
        GLHelper.checkError()
        GLES20.glEnableVertexAttribArray(aTexCoordinate)
        GLHelper.checkError()

        // A stride of 0 means tightly packed pairs, so each buffer needs at least 12 floats for
        // the six vertices drawn below.
        GLES20.glVertexAttribPointer(aPosition, 2 /*CoordsPerVertex*/, GLES20.GL_FLOAT, false, 0, position)
        GLHelper.checkError()
        GLES20.glVertexAttribPointer(aTexCoordinate, 2 /*CoordsPerVertex*/, GLES20.GL_FLOAT, false, 0, texCoords)
        GLHelper.checkError()

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLHelper.checkError()
        GLES20.glBindTexture(mTarget, textureID)
        GLHelper.checkError()

        // The value 0 points the sampler at texture unit 0, which glActiveTexture selected above.
        GLES20.glUniform1i(uTexture, 0)
        GLHelper.checkError()

        // Six vertices make two triangles, which are the quad in the default buffers.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6)
        GLHelper.checkError()
        GLES20.glBindTexture(mTarget, 0)
        GLHelper.checkError()

        GLES20.glDisableVertexAttribArray(aTexCoordinate)
        GLHelper.checkError()
        GLES20.glDisableVertexAttribArray(aPosition)
        GLHelper.checkError()

        GLES20.glUseProgram(0)
        GLHelper.checkError()
    }

    companion object {
        /**
         * These are two counter-clockwise triangles in clip space, (-1,+1),(-1,-1),(+1,+1) and
         * (-1,-1),(+1,-1),(+1,+1), which together cover the viewport; the read-only view keeps
         * callers from changing the shared data.
         */
        val DEFAULT_POSITIONS: FloatBuffer = GLHelper.createDirectBuffer(floatArrayOf(
                -1.0f, +1.0f,
                -1.0f, -1.0f,
                +1.0f, +1.0f,
                -1.0f, -1.0f,
                +1.0f, -1.0f,
                +1.0f, +1.0f
        )).asReadOnlyBuffer()

        /**
         * Each pair goes with the position at the same index; for example, clip (-1,+1) samples
         * (0,1) and clip (+1,-1) samples (1,0).
         */
        val DEFAULT_TEXCOORDINATES: FloatBuffer = GLHelper.createDirectBuffer(floatArrayOf(
                0.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f,
                1.0f, 1.0f
        )).asReadOnlyBuffer()
    }
}
