/*
 * Holds Back callbacks by owner key. Only the newest one runs, and the result reports whether any
 * did.
 */
package com.velvonor.player.platform

/** Dispatches Back to the most recently registered callback. */
internal class UiBackDispatcher {
    private val callbacks = LinkedHashMap<Any, () -> Unit>()

    fun register(key: Any, callback: () -> Unit) {
        // Re-registering an existing key replaces its callback but keeps its original position.
        callbacks[key] = callback
    }

    fun unregister(key: Any) {
        callbacks.remove(key)
    }

    fun handle(): Boolean {
        val callback = callbacks.values.lastOrNull() ?: return false
        callback()
        return true
    }
}
