/*
 * Listening totals for one track, with the seconds formatted by formatListeningSeconds.
 */
package com.velvonor.player.model

data class TrackListeningStats(
    val trackId: String,
    val totalSeconds: Long = 0,
    val playCount: Int = 0,
    val lastPlayedAt: Long = 0,
) {
    val formattedDuration: String get() = formatListeningSeconds(totalSeconds)
}
