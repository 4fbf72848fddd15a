/*
 * Holds a value and calls every observer with the old and new value on each assignment, even when
 * the two are equal.
 */
package com.htc.vr.core

import kotlin.properties.Delegates

class Observable<T>(private val initialValue: T) {
    internal val observers = mutableSetOf<((T, T) -> Unit)>()
    var value by Delegates.observable(initialValue) { _, old, new ->
        this.observers.forEach { it(old, new) }
    }

    fun addObserver(observer: (T, T) -> Unit) = this.apply {
        this.observers.add(observer)

        // The new observer gets initialValue as the old value, not the previous one: with initial
        // 0, then set to 5 and then 7, it receives (0, 7).
        if (this.value != this.initialValue) {
            // 不一樣才會通知，避免一開始就會呼叫 observer
            observer(this.initialValue, this.value)
        }
    }

    fun removeObserver(observer: (T, T) -> Unit) = this.apply {
        this.observers.remove(observer)
    }

    /**
     * 同 [Observable.addObserver]，用於簡化
     */
    operator fun plusAssign(observer: (T, T) -> Unit) {
        this.addObserver(observer)
    }

    /**
     * 同 [Observable.removeObserver]，用於簡化
     */
    operator fun minusAssign(observer: (T, T) -> Unit) {
        this.removeObserver(observer)
    }
}
