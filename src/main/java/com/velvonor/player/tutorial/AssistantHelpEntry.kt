/*
 * Holds one help topic, the page it opens, and an optional tutorial chapter id.
 */
package com.velvonor.player.tutorial

import com.velvonor.player.model.LibraryDestination

data class AssistantHelpEntry(
    val title: String,
    val body: String,
    val page: LibraryDestination,
    val chapterId: String? = null,
)
