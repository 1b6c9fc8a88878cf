/*
 * Runs a multi-file preference change so that any failure puts every file back to its prior
 * contents; writes use a commit that throws when it fails.
 */
package com.velvonor.player.platform

import android.content.SharedPreferences

/**
 * Returns true only after a synchronous commit succeeds. A false commit result becomes an
 * exception instead of being ignored.
 */
fun SharedPreferences.Editor.commitChecked(message: String): Boolean {
    if (!commit()) throw IllegalStateException(message)
    return true
}

/**
 * Captures the state of every given preference file before running [action].
 * If the action throws, the captured state is restored instead of leaving
 * half-imported settings behind.
 */
fun <T> withPreferenceRollback(
    preferences: List<SharedPreferences>,
    action: () -> T,
): T {
    // Set values are copied into new sets before the action runs, so each snapshot holds its own
    // collections.
    val snapshots = preferences.map { file ->
        file to file.all.mapValues { (_, value) ->
            when (value) {
                is Set<*> -> value.toSet()
                else -> value
            }
        }
    }
    try {
        return action()
    } catch (error: Throwable) {
        // Each file is cleared and refilled from its snapshot, in reverse order. A restore failure
        // is attached to the original error as suppressed, so the remaining files are still
        // restored.
        snapshots.asReversed().forEach { (file, snapshot) ->
            try {
                file.edit().clear().apply {
                    snapshot.forEach { (key, value) ->
                        when (value) {
                            is String -> putString(key, value)
                            is Int -> putInt(key, value)
                            is Long -> putLong(key, value)
                            is Float -> putFloat(key, value)
                            is Boolean -> putBoolean(key, value)
                            is Set<*> -> putStringSet(key, value.filterIsInstance<String>().toSet())
                        }
                    }
                }.commitChecked("导入失败后无法恢复偏好，请保留原数据并重试")
            } catch (rollbackError: Throwable) {
                error.addSuppressed(rollbackError)
            }
        }
        throw error
    }
}
