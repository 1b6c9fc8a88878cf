/*
 * Click handler that starts comment editing for a track through two Compose states.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState

import com.velvonor.player.model.RecommendationFeedback
import com.velvonor.player.model.Track

private class EditCommentClick(
    private val track: Track,
    private val feedback: RecommendationFeedback?,
    private val editingState: MutableState<Track?>,
    private val commentState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        editingState.value = track
        // With no feedback or no comment, the editor starts from an empty string.
        commentState.value = feedback?.comment.orEmpty()
    }
}
