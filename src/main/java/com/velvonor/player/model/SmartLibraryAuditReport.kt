/*
 * Result of one audit. When built by SmartLibraryAuditEngine, the counts equal the list sizes. The
 * timestamp defaults to the creation time in epoch milliseconds.
 */
package com.velvonor.player.model

data class SmartLibraryAuditReport(
    val totalScanned: Int,
    val tagIssueCount: Int,
    val duplicateGroupCount: Int,
    val tagDrafts: List<CleanTagDraft>,
    val duplicateGroups: List<DuplicateGroup>,
    val auditTimestamp: Long = System.currentTimeMillis()
)
