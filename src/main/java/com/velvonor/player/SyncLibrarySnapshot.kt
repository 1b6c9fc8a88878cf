/*
 * Pushes the current imported tracks and playlists to the music assistant, skipping this while the
 * initial load is in progress or when no assistant exists.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState

import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices

internal suspend fun syncLibrarySnapshot(
    services: PlatformServices,
    initialLoadInProgress: MutableState<Boolean>,
    importedTracks: MutableState<List<Track>>,
    playlists: MutableState<List<Playlist>>,
) {
    if (!initialLoadInProgress.value) {
        services.musicAssistant?.updateLibrarySnapshot(importedTracks.value, playlists.value)
    }
}
