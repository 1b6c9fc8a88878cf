/*
 * Pairs a playback snapshot with playing and attached flags, both defaulting to false.
 */
package com.velvonor.player.playback

data class PlaybackResume(
    val snapshot: PlaybackSnapshot,
    val isPlaying: Boolean = false,
    val attached: Boolean = false,
)
