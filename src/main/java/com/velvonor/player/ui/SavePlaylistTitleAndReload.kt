package com.velvonor.player.ui

import com.velvonor.player.platform.MusicAssistantServices

suspend fun MusicFeatureController.savePlaylistTitleAndReload(services: MusicAssistantServices, trackIds: List<String>, title: String) {
    // The playlist id is left at its default so a new playlist with this title is used
    message = services.saveToPlaylist(trackIds, newName = title)
    // The reload runs only after the save call has returned.
    onReload()
}
