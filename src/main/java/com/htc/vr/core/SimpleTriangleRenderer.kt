/*
 * Draws one fixed triangle with OpenGL ES 2.0. initialize compiles the two shaders and looks up
 * their inputs, render clears the screen and draws, and terminate deletes the program. Each of
 * them checks the initialized flag, so initialize and terminate must alternate, and render may
 * only run between them. All GL calls need a current context on the calling thread.
 */
package com.htc.vr.core

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Passes each 2D vertex through as clip space with z 0 and w 1, so the triangle is drawn with no
 * transform.
 */
private const val TRIANGLE_VERTEX_SHADER = "" +
        "attribute vec2 aPosition;              \n" +
        "void main(){                           \n" +
        "  gl_Position = vec4(aPosition, 0, 1); \n" +
        "}"

private const val TRIANGLE_FRAGMENT_SHADER = "" +
        "precision mediump float; \n" +
        "uniform vec4 uColor;     \n" +
        "void main(){             \n" +
        "  gl_FragColor = uColor; \n" +
        "}"

// Triangle vertices (x, y) in a direct buffer for glVertexAttribPointer
private val VERTICES: FloatBuffer = ByteBuffer.allocateDirect(6 * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .apply {
            put(floatArrayOf(
                    0.0f, 0.5f,
                    -0.3f, -0.3f,
                    0.3f, -0.3f
            ))
            // put moves the buffer position to 6; resetting it to 0 makes glVertexAttribPointer
            // read from the first vertex.
            position(0)
        }

internal class SimpleTriangleRenderer {
    private var mProgram = 0
    private var aPosition = 0
    private var uColor = 0

    private var initialized = false

    fun getInitialized() = this.initialized

    fun initialize() {
        check(!this.initialized)
        this.initialized = true

        this.mProgram = GLHelper.loadProgram(TRIANGLE_VERTEX_SHADER, TRIANGLE_FRAGMENT_SHADER)
        this.aPosition = GLES20.glGetAttribLocation(this.mProgram, "aPosition").also { GLHelper.checkError() }
        this.uColor = GLES20.glGetUniformLocation(this.mProgram, "uColor").also { GLHelper.checkError() }
    }

    fun terminate() {
        check(this.initialized)
        this.initialized = false

        GLES20.glDeleteProgram(this.mProgram)
        GLHelper.checkError()
        this.mProgram = 0
    }

    fun render() {
        check(this.initialized)

        // Clears to blue, and the triangle is then drawn in cyan (0, 1, 1).
        GLES20.glClearColor(0.0f, 0.0f, 1.0f, 1.0f)
        GLHelper.checkError()
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLHelper.checkError()

        GLES20.glUseProgram(this.mProgram)
        GLHelper.checkError()
        GLES20.glVertexAttribPointer(this.aPosition, 2, GLES20.GL_FLOAT, false, 0, VERTICES)
        GLHelper.checkError()
        GLES20.glEnableVertexAttribArray(this.aPosition)
        GLHelper.checkError()

        GLES20.glUniform4f(this.uColor, 0.0f, 1.0f, 1.0f, 1.0f)
        GLHelper.checkError()
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3)
        GLHelper.checkError()

        // Resets the attribute and program state so later draws on this context do not inherit
        // them.
        GLES20.glDisableVertexAttribArray(this.aPosition)
        GLHelper.checkError()
        GLES20.glUseProgram(0)
        GLHelper.checkError()
    }
}
