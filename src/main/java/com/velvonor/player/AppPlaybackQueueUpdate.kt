/*
 * Sends the current track and queue to the platform only when a track is set and the player is not
 * preparing, and otherwise sends nothing.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices

internal suspend fun appPlaybackQueueUpdate(
    playerState: MutableState<PlayerState>,
    services: PlatformServices,
    playbackQueue: List<Track>
) {
    if (!playerState.value.isPreparing) {
        playerState.value.currentTrack?.let { currentTrack ->
            services.updatePlaybackQueue(currentTrack, playbackQueue)
        }
    }
}
