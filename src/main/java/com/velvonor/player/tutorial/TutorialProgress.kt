/*
 * Holds the whole tutorial state; record replaces entries in chapters, which is keyed by chapter
 * id.
 */
package com.velvonor.player.tutorial

data class TutorialProgress(
    val welcomeDismissed: Boolean = false,
    val quickPage: Int = 0,
    val quickCompleted: Boolean = false,
    val chapters: Map<String, ChapterProgress> = emptyMap()
)
