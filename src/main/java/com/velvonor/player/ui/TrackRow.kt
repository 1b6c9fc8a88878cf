/*
 * Draws one track as a card: a header row with an optional selection checkbox, the artwork, the
 * title and artist, and two icon buttons, followed by origin, recommendation reason, saved status,
 * vote chips, the user's comment and action chips. The caller owns all the MutableState holders,
 * and the row's handlers only write to them, for example to mark a track for commenting, saving or
 * details. Reading state.value here means the row recomposes when origins or recommendation
 * reasons change. Every chip and button that changes data is disabled while busy; expand and
 * details stay usable.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices

@Composable internal fun TrackRow(track: Track, controller: MusicFeatureController, services: MusicAssistantServices, busy: Boolean, tracks: List<Track>, selecting: MutableState<Boolean>, selected: MutableState<Set<String>>, state: State<MusicAssistantState>, commentDraft: MutableState<String>, commenting: MutableState<Track?>, saving: MutableState<List<Track>>, choosePlaylist: MutableState<Boolean>, info: MutableState<Track?>) {
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Sets are replaced, not mutated, so each tap assigns a new set and triggers
            // recomposition; with {a, b} selected, tapping b yields {a}, and tapping c yields {a,
            // b, c}.
            if (selecting.value) Checkbox(checked = selected.value.contains(track.id), onCheckedChange = { selected.value = if (selected.value.contains(track.id)) selected.value - track.id else selected.value + track.id }, enabled = !busy)
            AlbumArtwork(track.artworkSeed, Modifier.size(48.dp), artworkPath = track.artworkPath, audioSource = track.sourceUri)
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(track.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(track.artist, maxLines = 1, style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = { controller.removeTrack(track, tracks) }, enabled = !busy) { trackOverflowIcon() }
            IconButton(onClick = { controller.recommendTrack(track) }, enabled = !busy) { trackInfoIcon(track) }
        }
        // Shown only when an origin is recorded for this id, formatted as version, a middle dot,
        // then source.
        state.value.origins[track.id]?.let { Text(it.version + " · " + it.source, color = ResonanceColors.muted, maxLines = 2, style = MaterialTheme.typography.labelSmall) }
        // Keyed on track.id, so the expanded flag resets to collapsed when this row is recomposed
        // for a different track.
        val expanded = remember(track.id) { mutableStateOf(false) }
        // The reason is capped at two lines until expanded, when the cap becomes Int.MAX_VALUE;
        // the toggle chip below flips it.
        state.value.recommendations.reasons[track.id]?.let { Text(it, color = ResonanceColors.muted, overflow = TextOverflow.Ellipsis, maxLines = if (expanded.value) Int.MAX_VALUE else 2, style = MaterialTheme.typography.bodySmall) }
        // A track counts as saved once favourited or placed in any playlist other than the daily recommendations
        val saved = if (track.isFavorite) true else controller.playlists.any { it.id != "resonance-daily-recommendations" && it.tracks.any { saved -> saved.id == track.id } }
        Text(if (saved) "已保存 · 换批保留" else "临时推荐 · 收藏或加入歌单后保留", style = MaterialTheme.typography.labelMedium)
        // A track with no feedback is treated as Neutral, which leaves both vote chips unselected.
        val feedback = services.feedbackFor(track); val vote = feedback?.vote ?: RecommendationVote.Neutral
        // Only the selected vote chip gets an icon. The comment chip first copies any existing
        // comment, or an empty string, into the draft, then stores this track in commenting.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) { FilterChip(selected = vote == RecommendationVote.Like, onClick = { controller.vote(track, RecommendationVote.Like) }, enabled = !busy, label = { Text("喜欢") }, leadingIcon = if (vote == RecommendationVote.Like) { { ThumbUpIcon() } } else null); FilterChip(selected = vote == RecommendationVote.Dislike, onClick = { controller.vote(track, RecommendationVote.Dislike) }, enabled = !busy, label = { Text("不喜欢") }, leadingIcon = if (vote == RecommendationVote.Dislike) { { ThumbDownIcon() } } else null); AssistChip(onClick = { commentDraft.value = feedback?.comment ?: ""; commenting.value = track }, enabled = !busy, label = { Text("评论") }, leadingIcon = { CommentIcon() }) }
        // Blank or whitespace-only comments are not shown.
        feedback?.comment?.takeIf { it.isNotBlank() }?.let { Text("你的评论：" + it, overflow = TextOverflow.Ellipsis, maxLines = 3, style = MaterialTheme.typography.bodySmall) }
        FlowRow {
            AssistChip(onClick = { expanded.value = !expanded.value }, label = { Text(if (expanded.value) "收起" else "展开") })
            // The track is wrapped in a one-element list before choosePlaylist is set to true; the
            // label changes once the track already counts as saved.
            AssistChip(onClick = { saving.value = listOf(track); choosePlaylist.value = true }, enabled = !busy, label = { Text(if (saved) "加入其他歌单" else "加入歌单") }, leadingIcon = { PlaylistAddIcon() })
            // Only writes this track into info, so it stays enabled even while busy.
            AssistChip(onClick = { info.value = track }, label = { Text("详情") })
        }
    }
}
