/*
 * Gets replacement audio for a track from the platform services, saves it, refreshes the
 * controller and clears the pending restore. It then starts the replacement with the pending queue
 * and shuffle setting.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState

import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.ui.MusicFeatureController

internal suspend fun replaceAudioAndStartTrack(
    services: PlatformServices,
    track: Track,
    controller: MusicFeatureController,
    pendingRestore: PendingTrackRestore,
    pendingRestoreState: MutableState<PendingTrackRestore?>,
    session: PlaybackSession,
    playerState: MutableState<PlayerState>
) {
    // A null choice returns at once, with nothing saved or changed.
    val replacement = services.chooseReplacementAudio(track) ?: return
    services.saveReplacementAudio(replacement)
    controller.onReload()
    controller.unavailableOrigins = controller.unavailableOrigins - track.id
    pendingRestoreState.value = null
    // Only queue entries with the same id are swapped; a null queue stays null.
    startTrack(
        session,
        playerState,
        replacement,
        pendingRestore.queue?.map { if (it.id == track.id) replacement else it },
        pendingRestore.shuffle
    )
}
