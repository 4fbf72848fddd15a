/*
 * Runs callbacks once a flag becomes true: earlier callbacks wait in a list until set(true) runs
 * and clears them, while later ones run at once.
 */
package com.htc.vr.core

class TriggerProperty {
    private val triggers = mutableListOf<() -> Unit>()
    private var value = false

    fun set(v: Boolean) {
        value = v
        if (value) {
            for (trigger in triggers) {
                trigger()
            }
            triggers.clear()
        }
    }

    fun connect(trigger: () -> Unit) {
        if (value)
            trigger()
        else
            triggers.add(trigger)
    }
}
