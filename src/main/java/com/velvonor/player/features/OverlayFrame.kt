/*
 * Groups the player state, lyrics state and feature settings into a single value.
 */
package com.velvonor.player.features

import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.PlayerState

data class OverlayFrame(
    val player: PlayerState,
    val lyrics: LyricsUiState,
    val settings: MusicFeatureSettings,
)
