/*
 * Reloads tracks and playlists from the platform, updates the library, playlist, queue and player
 * state to match, then hands the result to the music assistant if one exists.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.tracksWithPlaylistArtwork

internal suspend fun refreshLibrary(
    services: PlatformServices,
    importedTracks: MutableState<List<Track>>,
    playlists: MutableState<List<Playlist>>,
    customQueue: MutableState<List<Track>?>,
    player: MutableState<PlayerState>,
) {
    val tracks = services.loadLibrary()
    val loadedPlaylists = services.loadPlaylists()
    importedTracks.value = tracksWithPlaylistArtwork(tracks, loadedPlaylists)
    playlists.value = loadedPlaylists
    // A null queue stays null; otherwise tracks absent from the reload are dropped by id, so queue
    // [a, x, b] with x removed becomes [a, b].
    customQueue.value =
        customQueue.value?.mapNotNull { track -> tracks.firstOrNull { it.id == track.id } }
    // If the current track vanished, playback stops and only the loudness and volume settings
    // survive the reset.
    player.value.currentTrack?.let { current ->
        player.value = tracks.firstOrNull { it.id == current.id }?.let {
            player.value.copy(currentTrack = it)
        } ?: run {
            services.setPlaying(false)
            PlayerState(autoLoudness = player.value.autoLoudness, volume = player.value.volume)
        }
    }
    services.musicAssistant?.updateLibrarySnapshot(importedTracks.value, playlists.value)
}
