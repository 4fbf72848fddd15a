/*
 * Sends messages to Android's Log at error, warning, info, debug and verbose levels under one
 * fixed tag.
 */
package com.htc.vr.client

import android.util.Log

/**
 * A helper to simplify log
 */
internal object Logger {
    /**
     * Every message shares this tag.
     */
    private const val TAG = "VRCORE"

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun e(message: String, ex: Throwable?) {
        Log.e(TAG, message, ex)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun v(message: String) {
        Log.v(TAG, message)
    }
}
