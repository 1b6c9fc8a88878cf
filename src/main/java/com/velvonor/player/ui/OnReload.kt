package com.velvonor.player.ui

/**
 * Holds no state; unrelated to the controller's own onReload.
 */
internal class OnReload {
    // Default no-op task.
    suspend fun run() = Unit
}
