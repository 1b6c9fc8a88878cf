/*
 * Records the typed reason for disliking a track through the assistant, and does nothing when no
 * assistant exists.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState

import com.velvonor.player.model.Track

internal suspend fun submitDislikeReason(
    music: MusicFeatureController,
    track: Track,
    reason: MutableState<String>
) {
    music.assistant?.recordDislikeReason(track, reason.value)
}
