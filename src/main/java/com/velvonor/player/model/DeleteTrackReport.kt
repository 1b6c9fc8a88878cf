/*
 * Reports whether deletion succeeded and the file went; removed ids default empty.
 */
package com.velvonor.player.model

data class DeleteTrackReport(
    val success: Boolean,
    val fileDeleted: Boolean,
    val message: String,
    val removedTrackIds: Set<String> = emptySet()
)
