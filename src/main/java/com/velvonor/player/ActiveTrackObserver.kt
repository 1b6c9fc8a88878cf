/*
 * Follows track changes reported by the platform and passes each matching queue track, the active
 * playlist id and the native playback state to the playback store.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackStateStore

internal suspend fun activeTrackObserver(
    services: PlatformServices,
    playbackQueue: List<Track>,
    playback: PlaybackStateStore,
    activePlaylistId: MutableState<String?>
) {
    services.activeTrackChanges.collect { trackId ->
        val snapshot = services.currentPlaybackState ?: return@collect
        playbackQueue.firstOrNull { it.id == trackId }?.let { track ->
            playback.adoptNativeTrack(track, activePlaylistId.value, snapshot)
        }
    }
}
