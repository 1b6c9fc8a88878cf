package com.velvonor.player.ui

/**
 * Holds no state; run returns at once without suspending.
 */
internal class GenerateTextLyrics {
    // Default no-op task.
    suspend fun run() = Unit
}
