/*
 * Groups ordered steps under an id; record looks steps up by index and keys progress by id.
 */
package com.velvonor.player.tutorial

data class TutorialChapter(
    val id: String,
    val title: String,
    val description: String,
    val steps: List<TutorialStep>
)
