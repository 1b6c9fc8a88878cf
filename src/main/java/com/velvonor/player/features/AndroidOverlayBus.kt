/*
 * Holds one process-wide mutable OverlayFrame flow, starting from a default player state, idle
 * lyrics and default settings.
 */
package com.velvonor.player.features

import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.PlayerState
import kotlinx.coroutines.flow.MutableStateFlow

object AndroidOverlayBus {
    val frame = MutableStateFlow(
        OverlayFrame(PlayerState(), LyricsUiState.Idle, MusicFeatureSettings()),
    )
}
