/*
 * Snapshot of a track's playback flags, progress and optional millisecond position.
 */
package com.velvonor.player.playback

data class NativePlaybackState(
    val trackId: String,
    val isPlaying: Boolean,
    val playWhenReady: Boolean,
    val isBuffering: Boolean,
    val progress: Float,
    val positionMs: Long?,
)
