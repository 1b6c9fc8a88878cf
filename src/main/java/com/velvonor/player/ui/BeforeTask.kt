package com.velvonor.player.ui

/**
 * Holds no state, so any instance behaves the same way.
 */
internal class BeforeTask {
    // Default no-op task.
    suspend fun run() = Unit
}
