/*
 * Records one music task: its kind, linked track, outcome, progress, message, creation time, retry
 * flag and parent id.
 */
package com.velvonor.player.model

data class MusicTaskEntry(
    val id: String,
    val title: String,
    val kind: String = "",
    val trackId: String = "",
    val outcome: MusicTaskOutcome = MusicTaskOutcome.Running,
    val progress: ImportProgress = ImportProgress(),
    val message: String = "",
    val createdAt: Long = 0,
    val retryable: Boolean = false,
    val parentId: String = ""
)
