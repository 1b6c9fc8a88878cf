/*
 * Deletes each track once through deleteLocalTrack and merges the per-track reports into one
 * summary report.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.DeleteTrackReport
import com.velvonor.player.model.Track

internal suspend fun AndroidPlatformServices.batchDeleteTracks(tracks: List<Track>): DeleteTrackReport {
    // distinctBy keeps only the first track for each id, so duplicate entries are not deleted
    // twice.
    val reports = tracks.distinctBy(Track::id).map { deleteLocalTrack(it) }
    val deletedIds = reports.flatMap(DeleteTrackReport::removedTrackIds).toSet()
    val failures = reports.filterNot(DeleteTrackReport::success)
    return DeleteTrackReport(
        success = failures.isEmpty(),
        fileDeleted = reports.any(DeleteTrackReport::fileDeleted),
        message = buildString {
            append("已移除 ${deletedIds.size} 首")
            if (failures.isNotEmpty()) {
                append("；${failures.size} 首未完成：")
                // Only the first five failure messages are included, so 8 failures give the count
                // 8 but just five reasons.
                append(failures.take(5).joinToString("；") { it.message })
            }
        },
        removedTrackIds = deletedIds,
    )
}
