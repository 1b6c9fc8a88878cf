package com.velvonor.player.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.tutorial.ChapterProgress
import com.velvonor.player.tutorial.TutorialCatalog
import com.velvonor.player.tutorial.TutorialChapter
import com.velvonor.player.tutorial.TutorialCompletion
import com.velvonor.player.tutorial.TutorialProgress
import com.velvonor.player.tutorial.TutorialStep
import com.velvonor.player.tutorial.TutorialTarget
import com.velvonor.player.tutorial.record

/**
 * Owns the guided tour:
 * - [directory], [quick], [start] and [locate] steer the current destination;
 * - [event] is the only way a real action advances the tutorial;
 * - screens register [TutorialTarget] anchors in [anchors].
 */
class TutorialController(
    /** Persists [progress] whenever it changes. */
    private val persist: (TutorialProgress) -> Unit,
) {
    /** The authoritative progress record; changes only through [restore] and [update]. */
    var progress: TutorialProgress by mutableStateOf(TutorialProgress())
        /**
         * Only the controller writes this, so every change after startup also goes through
         * [persist].
         */
        private set

    /**
     * False until the saved record is restored. Gates the startup offer so a returning
     * user is never offered the welcome over their own, not-yet-loaded, progress.
     */
    var loaded by mutableStateOf(false)
        private set

    /** The one-time welcome card, offered once per install. */
    var showWelcome by mutableStateOf(false)
        private set

    /** Whether the quick overview is running. */
    var quickMode by mutableStateOf(false)
        private set

    /** A finished chapter's reference, shown reader-style instead of as a task. */
    var readingChapterId by mutableStateOf<String?>(null)

    /** The chapter currently being performed, or null when no task is running. */
    var activeChapterId: String? by mutableStateOf(null)
        private set

    /** Bumps whenever the coachmark should point at the current step's control again. */
    var locationRequest by mutableStateOf(0)
        private set

    /** Set when a chapter finishes. */
    var finishedChapterId by mutableStateOf<String?>(null)

    /** Where the user currently is. */
    var currentDestination by mutableStateOf(LibraryDestination.Library)

    /** Whether a real track is loaded, which decides where a lesson can send the user. */
    var hasTrack by mutableStateOf(false)

    /** Navigate the real app to a destination. */
    var onNavigate: (LibraryDestination) -> Unit = {}

    /** On-screen bounds of controls that currently exist. */
    internal val anchors = mutableStateMapOf<TutorialTarget, TutorialAnchor>()

    /** The chapter being performed, resolved against the catalogue, or null. */
    val chapter: TutorialChapter? get() = activeChapterId?.let(TutorialCatalog::chapter)

    /** Index of the next step to perform within [chapter]. */
    val stepIndex: Int get() = progress.chapters[activeChapterId]?.nextStep ?: 0

    /** The step awaiting a real completion, or null when no task is running. */
    val step: TutorialStep? get() = chapter?.steps?.getOrNull(stepIndex)

    /** Install the record read from storage at startup. Never goes back through [persist]. */
    fun restore(value: TutorialProgress) {
        // Assigned directly rather than through [update], so the record just read is not written
        // straight back.
        progress = value
        // Set after [progress] so that [offerWelcome] sees the restored record, not the empty
        // default.
        loaded = true
    }

    /**
     * Offer the welcome once per install. Idempotent: repeated or recreated composition must not
     * re-offer it after the user dismissed it.
     */
    private var welcomeChecked = false

    fun offerWelcome() {
        // Returns before setting [welcomeChecked], so a call made before [restore] does not use up
        // the single check.
        if (!loaded || welcomeChecked) return
        welcomeChecked = true
        showWelcome = !progress.welcomeDismissed
    }

    private fun update(value: TutorialProgress) {
        progress = value
        persist(value)
    }

    /** Dismissing the welcome is a persistent fact, not a volatile flag. */
    fun dismissWelcome() {
        showWelcome = false
        // Writes the record on every call, even when the welcome was already dismissed.
        update(progress.copy(welcomeDismissed = true))
    }

    /** Open the tutorial directory. */
    fun directory() {
        // Entering the tour in any way counts as dismissing the welcome.
        dismissWelcome()
        activeChapterId = null
        quickMode = false
        readingChapterId = null
        onNavigate(LibraryDestination.Tutorial)
    }

    /** Start the quick overview, optionally from the first page again. */
    fun quick(restart: Boolean = false) {
        dismissWelcome()
        activeChapterId = null
        quickMode = true
        readingChapterId = null
        // The page is reset before navigating, so the overview opens on the first page.
        if (restart) update(progress.copy(quickPage = 0))
        onNavigate(LibraryDestination.Tutorial)
    }

    fun quickPage(index: Int) {
        // Clamps out-of-range pages. With five pages, 7 becomes 4 and -1 becomes 0.
        update(progress.copy(quickPage = index.coerceIn(TutorialCatalog.quick.indices)))
    }

    /** Finish the overview and return to the library. */
    fun finishQuick() {
        update(progress.copy(quickCompleted = true))
        quickMode = false
        onNavigate(LibraryDestination.Library)
    }

    /**
     * Start (or resume) a chapter and send the user to the place the first step needs. A finished
     * chapter, or one restarted on request, starts again from its first step.
     */
    fun start(chapter: TutorialChapter, restart: Boolean = false) {
        dismissWelcome()
        quickMode = false
        readingChapterId = null
        finishedChapterId = null
        // Replaces this chapter's entry with a fresh [ChapterProgress], leaving other chapters
        // untouched.
        if (restart || (progress.chapters[chapter.id]?.nextStep ?: 0) >= chapter.steps.size) {
            update(progress.copy(chapters = progress.chapters + (chapter.id to ChapterProgress())))
        }
        // Must be set before [locate], because [step] is resolved from [activeChapterId].
        activeChapterId = chapter.id
        locate()
    }

    /**
     * Point the coachmark at the current step and send the user to the step's screen. A
     * needs-a-song step with no song resolves to the library instead, since the control could
     * never appear otherwise.
     */
    fun locate() {
        // With no running step, nothing is bumped and no navigation happens.
        val step = step ?: return
        locationRequest++
        val destination = if (step.needsTrack && !hasTrack) LibraryDestination.Library else step.destination
        // Never navigate to the Playing destination; go to the library instead.
        if (destination != LibraryDestination.Playing) {
            onNavigate(destination)
        } else {
            onNavigate(LibraryDestination.Library)
        }
    }

    /**
     * Record the current step and move on. Pass [skipped] when the step was skipped rather than
     * performed.
     */
    fun advance(skipped: Boolean = false) {
        val chapter = chapter ?: return
        // [stepIndex] is derived from [progress], so the check below reads whatever [record] just
        // stored.
        update(progress.record(chapter, stepIndex, skipped))
        if (stepIndex >= chapter.steps.size) {
            finishedChapterId = chapter.id
            activeChapterId = null
            quickMode = false
            onNavigate(LibraryDestination.Tutorial)
        } else {
            locate()
        }
    }

    /**
     * A real action happened. Advances only when it performs the current step, so navigating the
     * tutorial itself never completes anything.
     */
    fun event(event: TutorialCompletion) {
        // A null step never equals an event, so actions outside a running task are ignored.
        if (step?.completion == event) advance()
    }

    /** Leave the running tutorial and return to the directory. */
    fun pause() {
        // Progress is left as is, so [start] later resumes from the stored next step.
        activeChapterId = null
        quickMode = false
        readingChapterId = null
        onNavigate(LibraryDestination.Tutorial)
    }
}
