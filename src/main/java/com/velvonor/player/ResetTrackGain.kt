/*
 * Clears a track's calibrated gain through the platform services. It then refreshes playback audio
 * for the active playlist, but only when that track is the current one, so other tracks cause no
 * audio refresh.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackStateStore

internal suspend fun resetTrackGain(
    services: PlatformServices,
    track: Track,
    playback: PlaybackStateStore,
    player: MutableState<PlayerState>,
    activePlaylistId: MutableState<String?>
) {
    services.clearTrackCalibratedGain(track.id)
    // Only the playing track needs its audio settings reapplied.
    if (player.value.currentTrack?.id == track.id) {
        playback.refreshAudio(activePlaylistId.value)
    }
}
