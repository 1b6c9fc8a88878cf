/*
 * Copies the player's current track into activeOverlayTrack. When currentTrack is null, the
 * previous overlay track is kept, not cleared.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track

private suspend fun syncActiveOverlayTrack(
    playerState: PlayerState,
    activeOverlayTrack: MutableState<Track?>,
) {
    playerState.currentTrack?.let { activeOverlayTrack.value = it }
}
