/*
 * Checks that TutorialProgress.record tracks completion and skips per step of a catalog chapter,
 * and that an unknown chapter id yields null.
 */
package com.velvonor.player.tutorial

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TutorialProgressTest {
    @Test
    fun recordingStepsAdvancesTheChapterAndSkipsReplaceCompletion() {
        val chapter = TutorialCatalog.chapter("first-song")!!
        assertNull(TutorialCatalog.chapter("no-such-chapter"))

        // Step 0 is completed, step 1 skipped, then step 0 skipped. The later skip replaces 0's
        // completion, leaving completed empty, skipped holding import and play, and nextStep at 1.
        var progress = TutorialProgress().record(chapter, 0, skipped = false)
        progress = progress.record(chapter, 1, skipped = true)
        progress = progress.record(chapter, 0, skipped = true)
        val state = progress.chapters.getValue("first-song")
        assertEquals(1, state.nextStep)
        assertEquals(emptySet<String>(), state.completed)
        assertEquals(setOf("import", "play"), state.skipped)
        // An index past the chapter's steps leaves the progress as it was.
        assertEquals(progress, progress.record(chapter, chapter.steps.size, skipped = false))
    }
}
