package com.htc.vr.core

/**
 * Lateinit 的加強功能
 */
class LatchField<T> {
    private val listeners = mutableListOf<((T) -> Unit)>()
    private var value: T? = null

    /**
     * 設定 lateinit 的 value，並通知所有 listeners
     */
    fun set(value: T?) {
        this.value = value
        if (value != null) {
            // Listeners run in registration order and are then dropped, so each one fires at most
            // once; a later set does not call them again.
            this.listeners.forEach { it(value) }
            this.listeners.clear()
        }
    }

    /**
     * 設定 [listener]
     * ```
     * 當值初始化完成時，會直接執行 [listener] 並帶入值
     * 當值還未初始化完成時，會在值初始化完成時，呼叫 [listener] 並帶入值
     * ```
     */
    fun register(listener: (T) -> Unit) {
        if (this.value != null) {
            // Once a non-null value is held, a new listener runs at once on the calling thread and
            // is never stored.
            listener(this.value!!)
        } else {
            this.listeners.add(listener)
        }
    }
}
