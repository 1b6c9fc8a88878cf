/*
 * Tracks one chapter's next step index plus completed and skipped step ids.
 */
package com.velvonor.player.tutorial

data class ChapterProgress(
    val nextStep: Int = 0,
    val completed: Set<String> = emptySet(),
    val skipped: Set<String> = emptySet()
)
