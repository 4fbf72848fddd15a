/*
 * Holds the GLSL ES sources used by TextureRenderer: one vertex shader that passes 2D positions
 * and texture coordinates through, and two fragment shaders that sample uTexture, one for ordinary
 * 2D textures and one for external OES textures.
 */
@file:JvmName("TextureRendererKt")

package com.htc.vr.core

/**
 * The attribute names must match the glGetAttribLocation lookups in TextureRenderer.initialize; z
 * is fixed at 0 and w at 1, so positions are used as clip coordinates with no projection.
 */
internal const val VERTEX_SHADER = "" +
        "attribute vec2 aPosition;              \n" +
        "attribute vec2 aTexCoordinate;         \n" +
        "varying vec2 vTexCoordinate;           \n" +
        "void main() {                          \n" +
        "  vTexCoordinate = aTexCoordinate;     \n" +
        "  gl_Position = vec4(aPosition, 0, 1); \n" +
        "}"

internal const val FRAGMENT_SHADER = "" +
        "precision mediump float;                              \n" +
        "uniform sampler2D uTexture;                           \n" +
        "varying vec2 vTexCoordinate;                          \n" +
        "void main() {                                         \n" +
        "  gl_FragColor = texture2D(uTexture, vTexCoordinate); \n" +
        "}"

/**
 * The extension directive must come before the other statements, and this shader only fits
 * textures bound to GL_TEXTURE_EXTERNAL_OES.
 */
internal const val FRAGMENT_SHADER_OES = "" +
        "#extension GL_OES_EGL_image_external : require        \n" +
        "precision mediump float;                              \n" +
        "uniform samplerExternalOES uTexture;                  \n" +
        "varying vec2 vTexCoordinate;                          \n" +
        "void main() {                                         \n" +
        "  gl_FragColor = texture2D(uTexture, vTexCoordinate); \n" +
        "}"
