/*
 * Holds one import's result: tracks and playlists, warnings, a cancelled flag, and counts of
 * skipped, existing, converted and imported-package items.
 */
package com.velvonor.player.model

data class ImportReport(
    val tracks: List<Track>,
    val skippedCount: Int = 0,
    val warnings: List<String> = emptyList(),
    val cancelled: Boolean = false,
    val playlists: List<Playlist> = emptyList(),
    val importedPackageCount: Int = 0,
    val convertedTrackCount: Int? = null,
    val existingTrackCount: Int = 0
)
