/*
 * Forwards messages to android.util.Log under one fixed tag, so all output here can be filtered
 * together; e also has a form that takes a Throwable.
 */
package com.htc.vr.core

import android.util.Log

/**
 * 此為 log 輸出用途， tag 為 VRCORE
 */
object Logger {
    @JvmStatic
    fun e(msg: String) {
        Log.e("VRCORE", msg)
    }

    @JvmStatic
    fun e(msg: String, ex: Throwable) {
        Log.e("VRCORE", msg, ex)
    }

    @JvmStatic
    fun w(msg: String) {
        Log.w("VRCORE", msg)
    }

    @JvmStatic
    fun i(msg: String) {
        Log.i("VRCORE", msg)
    }

    @JvmStatic
    fun d(msg: String) {
        Log.d("VRCORE", msg)
    }

    @JvmStatic
    fun v(msg: String) {
        Log.v("VRCORE", msg)
    }
}
