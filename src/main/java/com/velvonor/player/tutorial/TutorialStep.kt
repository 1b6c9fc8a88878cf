/*
 * Describes one chapter step; record stores its id in a chapter's completed or skipped set, and
 * completion, needsTrack and libraryTab are optional.
 */
package com.velvonor.player.tutorial

import com.velvonor.player.model.LibraryDestination

data class TutorialStep(
    val id: String,
    val title: String,
    val body: String,
    val target: TutorialTarget,
    val destination: LibraryDestination,
    val completion: TutorialCompletion? = null,
    val needsTrack: Boolean = false,
    val libraryTab: String? = null
)
