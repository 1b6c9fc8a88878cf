/*
 * Renders vote and comment buttons for one recommended track, all disabled while busy. The vote
 * buttons call `feature.vote`, while the comment button only fills caller-owned state for an
 * editor elsewhere.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Comment
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.RecommendationFeedback
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices

@Composable
internal fun FlowRowScope.VoteButtons(
    feature: MusicFeatureController,
    assistant: MusicAssistantServices,
    track: Track,
    vote: RecommendationVote,
    busy: Boolean,
    feedback: RecommendationFeedback?,
    commentDraft: MutableState<String>,
    commenting: MutableState<Track?>
) {
    TextButton(onClick = { feature.vote(assistant, track, vote) }, enabled = !busy) {
        VoteLabel(vote)
    }
    // Passes `vote.alternate`, so the pair offers both choices without the caller computing the
    // second.
    TextButton(onClick = { feature.vote(assistant, track, vote.alternate) }, enabled = !busy) {
        AlternateVoteLabel(vote)
    }
    // The draft is seeded before `commenting` names the track, so the editor opens with any saved
    // comment. A null feedback or comment gives an empty draft.
    TextButton(onClick = {
        commentDraft.value = feedback?.comment.orEmpty()
        commenting.value = track
    }, enabled = !busy) {
        Icon(Icons.Default.Comment, null, Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        // A blank counts as no comment, so a whitespace-only saved comment still shows the plain
        // label.
        Text(if (feedback?.comment.isNullOrBlank()) "评论" else "编辑评论")
    }
}
