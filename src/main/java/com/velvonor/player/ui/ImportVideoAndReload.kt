package com.velvonor.player.ui

import androidx.compose.runtime.MutableState

import com.velvonor.player.model.VideoImportRequest

internal suspend fun importVideoAndReload(
    music: MusicFeatureController,
    link: MutableState<String>,
    title: MutableState<String>,
    artist: MutableState<String>,
    album: MutableState<String>,
    cover: MutableState<String>,
    playlistId: MutableState<String>
) {
    // Title, artist and album are trimmed; link, cover path and playlist id are sent as entered.
    music.assistant?.importVideo(
        VideoImportRequest(
            url = link.value,
            title = title.value.trim(),
            artist = artist.value.trim(),
            album = album.value.trim(),
            coverPath = cover.value,
            playlistId = playlistId.value
        )
    )
    // At the import's end, video thumbnails get their catalogue covers where found, then the library reloads.
    // Reload and hiding the dialog still run when no assistant exists.
    music.assistant?.let { matchVideoCoversAndReload(it, music) } ?: music.onReload()
    music.showVideoImport = false
}
