/*
 * Names one draft playlist and its SongRequest entries, nested inside ScreenshotImportDraft.
 */
package com.velvonor.player.model

data class ScreenshotPlaylistDraft(
    val name: String,
    val tracks: List<SongRequest>,
)
