/*
 * Pairs the shuffle and repeat settings; by default both are off.
 */
package com.velvonor.player.model

data class PlaybackModePreference(
    val shuffleEnabled: Boolean = false,
    val repeatMode: RepeatMode = RepeatMode.Off,
)
