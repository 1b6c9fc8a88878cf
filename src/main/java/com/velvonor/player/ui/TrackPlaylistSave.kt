/*
 * Saves one track into a named playlist, then reloads the feature.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

internal suspend fun saveTrackToPlaylistAndReload(
    feature: MusicFeatureController,
    track: Track,
    playlistName: String,
) {
    // When assistant is null the save is skipped, but onReload still runs.
    feature.assistant?.saveToPlaylist(listOf(track.id), newName = playlistName)
    feature.onReload()
}
