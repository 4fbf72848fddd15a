/*
 * Integer result codes: general ones, plus hand gesture and hand tracking codes in nested objects.
 */
package com.htc.vr.core

object ResultConstant {
    /**
     * native 通知結果
     */
    val notify = 1

    /**
     * service 異常結果
     */
    val abnormal = 2

    object HandGesture {
        /**
         * 手勢改變通知
         */
        val changed = 1101
    }

    object HandTracking {
        val reserve = 1201
    }
}
