/*
 * Holds the log tag shared by this package's classes, such as the renderer and the dex loader.
 */
@file:JvmName("DoubleWideRendererKt")

package com.htc.vr.sdk

internal const val TAG = "VRCORE"
