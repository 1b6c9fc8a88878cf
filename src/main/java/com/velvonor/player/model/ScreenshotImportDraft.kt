/*
 * Holds playlist drafts plus a recognition string; selectedTracks is nullable and defaults to
 * null.
 */
package com.velvonor.player.model

data class ScreenshotImportDraft(
    val id: String,
    val playlists: List<ScreenshotPlaylistDraft>,
    val recognition: String,
    val selectedTracks: Set<String>? = null,
)
