/*
 * Identifies the current track, queue order, progress and optional playlist.
 */
package com.velvonor.player.playback

data class PlaybackSnapshot(
    val trackId: String,
    val queueIds: List<String>,
    val progress: Float = 0f,
    val playlistId: String? = null
)
