package com.velvonor.player.ui

/**
 * Holds no state, so instances need no setup or sharing.
 */
internal class Launch {
    // Default no-op task.
    suspend fun run() = Unit
}
