/*
 * Draws a dislike button's content inside a row: a small thumbs-down icon, a gap, and text that
 * switches wording when the current vote is Dislike.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.RecommendationVote

@Composable
internal fun RowScope.VoteDislikeLabel(vote: RecommendationVote) {
    // The icon is decorative, so the text beside it alone supplies the accessible label.
    Icon(Icons.Default.ThumbDown, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text(if (vote == RecommendationVote.Dislike) "已踩 · 撤销" else "踩")
}
