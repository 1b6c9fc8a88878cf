package com.velvonor.player.tutorial

// Marks the step at index as done or skipped (moving it out of the other set) and advances the chapter.
fun TutorialProgress.record(
    chapter: TutorialChapter,
    index: Int,
    skipped: Boolean
): TutorialProgress {
    // An out-of-range index returns this unchanged, so no chapter entry is created.
    val step = chapter.steps.getOrNull(index) ?: return this
    val old = chapters[chapter.id] ?: ChapterProgress()
    // nextStep follows the recorded index even backwards: recording 0 after 3 gives 1.
    val next = old.copy(
        nextStep = index + 1,
        completed = if (skipped) old.completed - step.id else old.completed + step.id,
        skipped = if (skipped) old.skipped + step.id else old.skipped - step.id
    )
    return copy(chapters = chapters + (chapter.id to next))
}
