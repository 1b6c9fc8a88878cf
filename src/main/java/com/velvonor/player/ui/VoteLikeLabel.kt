/*
 * Draws a like button's content inside a row: a small thumbs-up icon, a gap, and text with
 * separate wording for when the vote is already Like.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.RecommendationVote

@Composable
internal fun RowScope.VoteLikeLabel(vote: RecommendationVote) {
    // The content description is null because the following Text already names the action for
    // accessibility.
    Icon(Icons.Default.ThumbUp, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text(if (vote == RecommendationVote.Like) "已点赞 · 撤销" else "点赞")
}
