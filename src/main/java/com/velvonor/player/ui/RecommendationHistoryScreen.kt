/*
 * Shows the user's past recommendations alongside songs that only have saved feedback, lets them
 * narrow the list by a search query and a vote/comment chip, and edit that feedback. The screen
 * reads the assistant's state as Compose state, builds one merged, de-duplicated list and filters
 * it on each recomposition. Each row resolves a track, then votes, opens the comment dialog or
 * jumps to online discovery. A non-null reviewTrack opens the comment dialog, which saves through
 * the controller's launch.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.platform.MusicAssistantServices
import androidx.compose.material3.Surface
import com.velvonor.player.model.RecommendationHistoryItem
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.Track

@Composable
fun RecommendationHistoryScreen(compact: Boolean, onBack: () -> Unit) {
    // If the composition local or its assistant is missing, the screen returns early and renders
    // nothing.
    val controller = LocalMusicFeatures.current ?: return
    val assistant = controller.assistant ?: return
    val state by assistant.state.collectAsState()
    // Holds the label of the selected chip; it starts on the first label, which lets every entry
    // through.
    var filter by remember { mutableStateOf("全部") }
    var query by remember { mutableStateOf("") }
    // Setting both of these from a row opens the dialog with the song's existing comment already
    // filled in.
    var reviewTrack by remember { mutableStateOf<Track?>(null) }
    var reviewText by remember { mutableStateOf("") }
    // Merge history with feedback-only entries, newest first, one entry per normalized artist/title.
    val recommendations = run {
        // Feedback entries use updatedAt as their time. For example, a history item "Song A" by
        // "Artist " at 100 and feedback for "song a" by "artist" at 200 share the key "artist:song
        // a"; after the newest-first sort, only the entry at 200 is kept.
        val fromFeedback = state.recommendationFeedback.values.map {
            RecommendationHistoryItem(
                title = it.title,
                artist = it.artist,
                album = it.album,
                recommendedAt = it.updatedAt
            )
        }
        (state.recommendationHistory + fromFeedback)
            .sortedByDescending { it.recommendedAt }
            .distinctBy {
                "${it.artist.trim().lowercase()}:${it.title.trim().lowercase()}"
            }
    }
    // The search is case-insensitive over title, artist and comment joined by spaces, so "rain"
    // matches the comment "rainy mood". When feedback is null, the entry fails every chip except
    // the first.
    val filtered = recommendations.filter { item ->
        val feedback = assistant.feedbackFor(
            Track(
                id = "history",
                title = item.title,
                artist = item.artist,
                album = item.album,
                durationText = "0:00"
            )
        )
        (query.isBlank() || "${item.title} ${item.artist} ${feedback?.comment.orEmpty()}".contains(query, true)) &&
            when (filter) {
                "点赞" -> feedback?.vote == RecommendationVote.Like
                "踩" -> feedback?.vote == RecommendationVote.Dislike
                "有评论" -> !feedback?.comment.isNullOrBlank()
                else -> true
            }
    }
    // Padding is 16dp in compact layouts and 28dp otherwise.
    Column(
        Modifier
            .fillMaxSize()
            .padding(if (compact) 16.dp else 28.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            Text("推荐历史与我的反馈", style = MaterialTheme.typography.titleLarge)
        }
        Text("反馈保存在本机，不随临时音频清理。可以撤销态度、编辑评论或重新查找歌曲。", style = MaterialTheme.typography.bodySmall)
        // Input is cut to 180 characters, so pasting 200 characters keeps only the first 180.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it.take(180) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("搜索歌曲或评论") },
            singleLine = true
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("全部", "点赞", "踩", "有评论").forEach {
                FilterChip(selected = filter == it, onClick = { filter = it }, label = { Text(it) })
            }
        }
        // A non-blank controller message, such as the result of a save, is shown above the list.
        if (controller.message.isNotBlank()) {
            Text(controller.message, color = MaterialTheme.colorScheme.primary)
        }
        // weight(1f) gives the list whatever height is left below the header, search field and
        // chips.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The same empty text appears whether there is no data at all or the search and chip
            // exclude everything.
            if (filtered.isEmpty()) {
                item { Text("还没有可显示的推荐或反馈。") }
            }
            // Raw artist:title keys cannot repeat, because entries whose raw keys are equal also
            // have equal normalized keys and were merged earlier.
            items(filtered, key = { "${it.artist}:${it.title}" }) { item ->
                RecommendationItem(
                    item = item,
                    controller = controller,
                    assistant = assistant,
                    state = state,
                    onOpenReview = {
                        reviewTrack = it
                        reviewText = assistant.feedbackFor(it).comment
                    }
                )
            }
        }
    }
    // Cancel and outside dismissal only clear reviewTrack, so nothing is saved.
    reviewTrack?.let { track ->
        FrostedAlertDialog(
            onDismissRequest = { reviewTrack = null },
            confirmButton = {
                TextButton(
                    onClick = { val text = reviewText; reviewTrack = null; controller.launch { assistant.saveRecommendationComment(track, text) } },
                    enabled = !state.task.running
                ) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { reviewTrack = null }) { Text("取消") } },
            title = { Text("评价「${track.title}」") },
            text = {
                OutlinedTextField(
                    value = reviewText,
                    onValueChange = { reviewText = it.take(500) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("为什么喜欢或不喜欢？") },
                    supportingText = { Text("${reviewText.length}/500") },
                    minLines = 3
                )
            }
        )
    }
}

/**
 * One history entry on a glass panel. The entry is matched to a library track by title and artist
 * ignoring case; a song no longer in the library gets a placeholder track so its feedback can still
 * be read and changed.
 */
@Composable
private fun RecommendationItem(
    item: RecommendationHistoryItem,
    controller: MusicFeatureController,
    assistant: MusicAssistantServices,
    state: MusicAssistantState,
    onOpenReview: (Track) -> Unit,
) {
    // If several library tracks match, the first one in library order is used.
    val track = controller.library.firstOrNull {
        it.title.equals(item.title, true) && it.artist.equals(item.artist, true)
    } ?: Track("history", item.title, item.artist, item.album, "0:00", 0)
    val feedback = assistant.feedbackFor(track)
    // While a task runs, the vote, comment and dialog save buttons are disabled; the re-search
    // button stays enabled.
    val busy = state.task.running
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = ResonanceColors.glassLight) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.title, style = MaterialTheme.typography.titleMedium)
            // Blank parts are dropped so no stray separator appears; a blank album leaves just the
            // artist.
            Text(listOf(item.artist, item.album).filter { it.isNotBlank() }.joinToString(" · "), color = ResonanceColors.muted, style = MaterialTheme.typography.bodySmall)
            // Timestamps of zero or less are not shown.
            if (item.recommendedAt > 0L) Text(controller.services.formatDateTime(item.recommendedAt), style = MaterialTheme.typography.labelSmall)
            if (feedback.comment.isNotBlank()) Text("评论：${feedback.comment}", style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Both vote handlers are built from the resolved track and its current feedback,
                // so placeholder tracks can be voted on too.
                TextButton(onClick = LikeVoteClick(controller, assistant, track, feedback), enabled = !busy) { LikeButtonText(feedback) }
                TextButton(onClick = DislikeVoteClick(controller, assistant, track, feedback), enabled = !busy) { DislikeButtonText(feedback) }
                // The label changes to the edit wording once a non-blank comment exists.
                TextButton(onClick = { onOpenReview(track) }, enabled = !busy) { Text(if (feedback.comment.isBlank()) "评论" else "编辑评论") }
                // Searching again goes to online discovery with the song's artist and title.
                TextButton(onClick = {
                    controller.searchQuery = "${item.artist} ${item.title}".trim()
                    controller.searchOnline = true
                    controller.onNavigate(LibraryDestination.Discover)
                }) { Text("重新查找") }
            }
        }
    }
}
