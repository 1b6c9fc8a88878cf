package com.velvonor.player.ui

/**
 * Holds no state; run returns at once without suspending.
 */
internal class PlayRecommendation {
    // Default no-op task.
    suspend fun run() = Unit
}
