/*
 * Fills title and cover from the inspected video and marks the link inspected; with no assistant
 * or a null result, no state changes.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState

internal suspend fun inspectVideoLink(
    music: MusicFeatureController,
    link: MutableState<String>,
    title: MutableState<String>,
    cover: MutableState<String>,
    inspected: MutableState<Boolean>
) {
    val video = music.assistant?.inspectVideo(link.value) ?: return
    title.value = video.title
    cover.value = video.coverUrl
    inspected.value = true
}
