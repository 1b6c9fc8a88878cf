package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.tracksWithPlaylistArtwork

internal suspend fun refreshLibrary(
    services: PlatformServices,
    importedTracksDelegate: MutableState<List<Track>>,
    playlistsDelegate: MutableState<List<Playlist>>,
    customQueueDelegate: MutableState<List<Track>?>,
    playerDelegate: MutableState<PlayerState>,
) {
    val tracks = services.loadLibrary()
    val playlists = services.loadPlaylists()
    importedTracksDelegate.value = tracksWithPlaylistArtwork(tracks, playlists)
    playlistsDelegate.value = playlists
    // Drops queued tracks missing from the reloaded library and swaps the rest for reloaded copies
    // matched by id. A null queue stays null.
    customQueueDelegate.value =
        customQueueDelegate.value?.mapNotNull { track -> tracks.firstOrNull { it.id == track.id } }
    // If the current track is gone, playback stops and state resets to defaults, keeping only
    // auto-loudness and volume.
    playerDelegate.value.currentTrack?.let { current ->
        playerDelegate.value = tracks.firstOrNull { it.id == current.id }?.let {
            playerDelegate.value.copy(currentTrack = it)
        } ?: run {
            services.setPlaying(false)
            PlayerState(autoLoudness = playerDelegate.value.autoLoudness, volume = playerDelegate.value.volume)
        }
    }
    // Sends the artwork-merged tracks, not the raw reload.
    services.musicAssistant?.updateLibrarySnapshot(importedTracksDelegate.value, playlistsDelegate.value)
}
