/*
 * Builds the GLES 2 pieces a renderer needs: vertex data in native-order direct float buffers,
 * where rectangles become six x,y pairs, and linked shader programs. Every GL step is followed by
 * checkError, which throws a RuntimeException with the GL error code in hex.
 */
package com.htc.vr.core

import android.graphics.RectF
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

object GLHelper {
    /**
     * A native-order direct buffer holding the values, positioned at 0.
     */
    fun createDirectBuffer(values: FloatArray): FloatBuffer {
        // Four bytes per float. A rectangle's 12 coordinates take 48 bytes, and direct
        // native-order memory is what GL can read vertex data from.
        val buffer = ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        // put leaves the position at the end; rewinding to 0 lets GL and other readers start at
        // the first value.
        buffer.put(values).position(0)
        return buffer
    }

    /**
     * The rectangle as two triangles, in the vertex order of TextureRenderer.DEFAULT_POSITIONS.
     */
    fun createDirectBuffer(rect: RectF): FloatBuffer = createDirectBuffer(floatArrayOf(
            rect.left, rect.top,
            rect.left, rect.bottom,
            rect.right, rect.top,
            rect.left, rect.bottom,
            rect.right, rect.bottom,
            rect.right, rect.top))

    fun loadProgram(vertexShader: String, fragmentShader: String): Int {
        val program = GLES20.glCreateProgram()
        // Both shaders are compiled by loadShader before they are attached, and linking follows
        // once both are attached.
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexShader))
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader))
        GLES20.glLinkProgram(program)
        checkError()
        return program
    }

    private fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        checkError()
        return shader
    }

    fun checkError() {
        // glGetError returns and clears one error flag per call, so a single check reports only
        // one pending error.
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            throw RuntimeException("GL error 0x" + Integer.toHexString(error))
        }
    }
}
