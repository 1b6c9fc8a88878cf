/*
 * Callback that prefills the comment draft from a track's existing feedback and then marks that
 * track as the one being commented on.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.RecommendationFeedback
import com.velvonor.player.model.Track

internal class OpenCommentAction(
    private val feedback: RecommendationFeedback?,
    private val track: Track,
    private val commentDraft: MutableState<String>,
    private val commenting: MutableState<Track?>,
) : () -> Unit {
    override fun invoke() {
        // A null feedback or a null comment clears the draft to empty.
        commentDraft.value = feedback?.comment.orEmpty()
        commenting.value = track
    }
}
