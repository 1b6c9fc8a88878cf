/*
 * Labels the like button from the track's current vote.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.velvonor.player.model.RecommendationFeedback
import com.velvonor.player.model.RecommendationVote

@Composable
internal fun RowScope.LikeButtonText(feedback: RecommendationFeedback?) {
    // A null feedback counts as no vote, so the plain label shows.
    Text(if (feedback?.vote == RecommendationVote.Like) "已点赞 · 撤销" else "点赞")
}
