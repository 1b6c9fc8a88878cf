/*
 * Two Compose screens built on the assistant from LocalMusicFeatures: a list of tracked music
 * tasks and the daily recommendations. Both read assistant.state as Compose state and open their
 * dialogs when a remembered target is non-null. Each dialog clears its target before it starts
 * work through controller.launch, so the work keeps the value it captured. Results appear through
 * controller.message, which each list shows as a final item when it is not blank.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.HeartBroken
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import com.velvonor.player.model.MusicTaskEntry
import com.velvonor.player.model.MusicTaskOutcome
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.Track
import com.velvonor.player.model.groupMusicTasks

/**
 * The when has no else branch, so adding a MusicTaskOutcome value will not compile until it gets a
 * label here.
 */
internal fun MusicTaskOutcome.toUserLabel(): String = when (this) {
    MusicTaskOutcome.Completed -> "已完成"
    MusicTaskOutcome.Running -> "处理中"
    MusicTaskOutcome.Cancelled -> "已取消"
    MusicTaskOutcome.Interrupted -> "被中断"
    MusicTaskOutcome.Failed -> "未完成"
}

@Composable
fun MusicTasksScreen(compact: Boolean, onBack: () -> Unit) {
    // With no composition-local value or no assistant, the screen returns early and draws nothing,
    // not even the back button.
    val controller = LocalMusicFeatures.current ?: return
    val assistant = controller.assistant ?: return
    // The State object itself is kept so it can be handed to MusicTasksScreenItem, which then
    // reads the latest task state rather than a value frozen at this composition.
    val assistantState = assistant.state.collectAsState()
    val state by assistantState
    // The MutableState is passed to the list items so a row can set the retry target; a non-null
    // value opens the confirmation dialog above.
    val retryTargetState = remember { mutableStateOf<MusicTaskEntry?>(null) }
    var retryTarget by retryTargetState
    // Copying to a local val allows the smart cast, and the confirm lambda keeps this entry even
    // though retryTarget is set to null before the retry is launched.
    val retry = retryTarget
    if (retry != null) {
        // The dialog text shows state.speechSeconds against settings.monthlySpeechSeconds so the
        // user sees current usage before confirming a retry.
        FrostedAlertDialog(
            onDismissRequest = { retryTarget = null },
            confirmButton = { TextButton(onClick = { retryTarget = null; controller.launch { retryTaskAndReloadLyrics(assistant, retry, controller) } }) { Text("重试") } },
            dismissButton = { TextButton(onClick = { retryTarget = null }) { Text("取消") } },
            title = { Text("确认重试") },
            text = { Text("将重新上传音频到百炼语音识别，可能再次按音频时长收费。取消或失败的上次请求也可能已计费，因此用量按整曲时长保守记录；本月已预留/使用 ${state.speechSeconds} 秒，上限 ${controller.settings.monthlySpeechSeconds} 秒。") },
        )
    }
    // Padding is 16.dp on compact layouts and 28.dp otherwise; the recommendations screen uses the
    // same values.
    Column(Modifier.fillMaxSize().padding(if (compact) 16.dp else 28.dp), Arrangement.Top, Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) { IconButton(onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") }; Text("任务列表", style = MaterialTheme.typography.headlineMedium) }
        // The button only sets controller.hiddenScreenshotDraftId to null and is shown only while
        // state.screenshotDraft exists.
        if (state.screenshotDraft != null) TextButton(onClick = { controller.hiddenScreenshotDraftId = null }) { Text("恢复截图导入") }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The placeholder is added as an extra item; grouping below still runs and yields no
            // rows for an empty list.
            if (state.tasks.isEmpty()) item { ListPanel("暂无任务", "语义识别、补歌和截图导入产生的可追踪结果会集中显示在这里。") { Text("按钮入口仍在收藏库；这里只保留可追踪结果。") } }
            val groups = groupMusicTasks(state.tasks)
            // Rows are keyed by each group's root id, so those ids must be unique or LazyColumn
            // throws; the keys keep row state attached to a group when tasks are added or
            // reordered.
            items(groups.size, key = { groups[it].root.id }, itemContent = MusicTasksScreenItem(groups, assistant, controller, retryTargetState, assistantState))
            if (controller.message.isNotBlank()) item { Text(controller.message, color = MaterialTheme.colorScheme.primary) }
        }
    }
}

@Composable
fun RecommendationsScreen(compact: Boolean, onBack: () -> Unit) {
    val controller = LocalMusicFeatures.current ?: return
    val assistant = controller.assistant ?: return
    val state by assistant.state.collectAsState()
    // Keeps the recommendation order and drops ids missing from the library, for example ids [a,
    // b, c] with only a and c in the library give [a, c]; each id is a linear scan of the library.
    val tracks = state.recommendations.trackIds.mapNotNull { id -> controller.library.firstOrNull { it.id == id } }
    // Shared by the batch dialog and the new-playlist dialog, since choosing to create a playlist
    // hides the batch dialog but keeps these targets.
    var saveTargets by remember { mutableStateOf<List<Track>>(emptyList()) }
    var showBatchPlaylist by remember { mutableStateOf(false) }
    var showNewPlaylist by remember { mutableStateOf(false) }
    var playlistName by remember { mutableStateOf("") }
    var selectionMode by remember { mutableStateOf(false) }
    var selectedTrackIds by remember { mutableStateOf(emptySet<String>()) }
    var dislikeTarget by remember { mutableStateOf<Track?>(null) }
    var commentTarget by remember { mutableStateOf<Track?>(null) }
    var commentDraft by remember { mutableStateOf("") }
    // While a task runs, almost every action on this screen is disabled; only navigation,
    // dismissing dialogs and the cancel control stay usable.
    val running = state.task.running
    Column(Modifier.fillMaxSize().padding(if (compact) 16.dp else 28.dp), Arrangement.spacedBy(10.dp), Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") }
            Text("每日推荐", Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
            TextButton({ controller.onNavigate(LibraryDestination.Settings) }) {
                Icon(Icons.Rounded.Settings, null); Spacer(Modifier.width(6.dp)); Text("控制开关")
            }
        }
        TextButton({ controller.onNavigate(LibraryDestination.RecommendationHistory) }) { Text("查看汰换与回收") }
        Text("点赞、踩和评论帮助调整下次推荐；收藏或加入歌单才会保留音频。", color = ResonanceColors.muted, style = MaterialTheme.typography.bodySmall)
        if (state.recommendations.createdDate.isNotBlank()) Text("上次推荐：${state.recommendations.createdDate} · 近 ${controller.settings.recommendationCooldownDays} 天不重复", style = MaterialTheme.typography.labelMedium)
        Row(verticalAlignment = Alignment.Top) {
            // Generation needs recommendations enabled in settings and no running task.
            TextButton({ controller.launch(ReloadRecommendationsAction(assistant, controller)) }, enabled = controller.settings.recommendationsEnabled && !running) {
                Icon(Icons.Rounded.AutoAwesome, null); Spacer(Modifier.width(6.dp)); Text("生成新一组")
            }
            // Both entering and leaving selection mode clear the selection, so old checks never
            // carry over.
            TextButton({ selectionMode = !selectionMode; selectedTrackIds = emptySet() }, enabled = !running && tracks.isNotEmpty()) { Text(if (selectionMode) "取消选择" else "多选") }
            // In selection mode only checked tracks are saved, for example tracks [a, b, c] with
            // {b} checked gives [b]; otherwise every shown track is saved. The dialog opens only
            // when that list is non-empty.
            TextButton({ saveTargets = if (selectionMode) tracks.filter { it.id in selectedTrackIds } else tracks; showBatchPlaylist = saveTargets.isNotEmpty() }, enabled = !running && tracks.isNotEmpty() && (!selectionMode || selectedTrackIds.isNotEmpty())) {
                Text(if (selectionMode) "加入歌单" else "保存全部")
            }
        }
        if (!controller.settings.recommendationsEnabled) TextButton({ controller.onNavigate(LibraryDestination.Settings) }) { Text("推荐已在设置中关闭；前往设置开启后重试") }
        // Shows task progress and hands it the assistant's cancel function.
        if (running) MusicTaskProgress(state.task.progress, assistant::cancel)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (tracks.isEmpty()) item { ListPanel("今天还没有推荐", "手动生成时会参考偏好和偶然发现槽，不自动收费。") { Text("点按钮开始生成。") } }
            items(tracks, key = { it.id }) { track ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Checking adds the id to the set and unchecking removes it; set semantics
                    // ignore duplicates.
                    if (selectionMode) Checkbox(checked = track.id in selectedTrackIds, onCheckedChange = { checked ->
                        selectedTrackIds = if (checked) selectedTrackIds + track.id else selectedTrackIds - track.id
                    }, enabled = !running)
                    // Unliking calls services.setTrackFavorite(false) and then reloads, while
                    // liking goes through controller.favorite. Opening the comment dialog always
                    // starts from an empty draft.
                    TrackListItem(track, contributor = { TrackSourceDetails(track, state.origins[track.id]) }, actions = {
                        IconButton({ commentTarget = track; commentDraft = "" }, enabled = !running) { Icon(Icons.Rounded.ChatBubble, "评论偏好") }
                        IconButton({ if (track.isFavorite) controller.launch { controller.services.setTrackFavorite(track.id, false); controller.onReload() } else controller.favorite(track) }, enabled = !running) { Icon(if (track.isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, if (track.isFavorite) "取消喜欢" else "点赞") }
                        IconButton({ dislikeTarget = track }, enabled = !running) { Icon(Icons.Rounded.HeartBroken, "加入屏蔽名单并删除") }
                        Icon(Icons.Rounded.QueueMusic, "保存到歌单", Modifier.clickable(enabled = !running) { saveTargets = listOf(track); showBatchPlaylist = true })
                        TextButton({ controller.launch { assistant.replaceRecommendation(track); controller.onReload() } }, enabled = !running) { Text("换一首") }
                    })
                }
            }
            if (controller.message.isNotBlank()) item { Text(controller.message, color = MaterialTheme.colorScheme.primary) }
        }
    }
    // The draft is copied before the target is cleared, and it is saved as is, blank text
    // included.
    commentTarget?.let { track -> FrostedAlertDialog(onDismissRequest = { commentTarget = null }, confirmButton = {
        TextButton(onClick = { val text = commentDraft; commentTarget = null; controller.launch { assistant.saveRecommendationComment(track, text) } }, enabled = !running) { Text("保存") }
    }, dismissButton = { TextButton({ commentTarget = null }) { Text("取消") } }, title = { Text("评价「${track.title}」") }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("写下喜欢的地方或不想再听的特点，例如“喜欢轻快的旋律”“不要太吵的摇滚”。评论保存在本机，用于后续推荐。", style = MaterialTheme.typography.bodySmall)
            // take(500) also truncates pasted text, so the counter never goes above 500.
            OutlinedTextField(commentDraft, { commentDraft = it.take(500) }, Modifier.fillMaxWidth(), label = { Text("评论") }, supportingText = { Text("${commentDraft.length}/500 · 留空保存可删除评论") }, maxLines = 6, minLines = 3)
        }
    }) }
    // The playlist with id "resonance-daily-recommendations" is never offered as a target. onAdd
    // copies the ids before clearing saveTargets and the selection, then shows the string returned
    // by saveToPlaylist as the message.
    if (showBatchPlaylist && saveTargets.isNotEmpty()) BatchAddToPlaylistDialog(controller.playlists.filterNot { it.id == "resonance-daily-recommendations" }, saveTargets.size, onDismiss = { showBatchPlaylist = false; saveTargets = emptyList() }, onAdd = { id ->
        val ids = saveTargets.map { it.id }
        showBatchPlaylist = false
        saveTargets = emptyList()
        selectionMode = false
        selectedTrackIds = emptySet()
        controller.launch { controller.message = assistant.saveToPlaylist(ids, id) }
    }, onCreate = { showBatchPlaylist = false; showNewPlaylist = true; playlistName = "" })
    // Saving needs a non-blank name, and names are cut to 80 characters. Ids and name are copied
    // before the state is reset, then passed to saveToPlaylist as newName.
    if (showNewPlaylist) FrostedAlertDialog(onDismissRequest = { showNewPlaylist = false }, confirmButton = { TextButton({ val ids = saveTargets.map { it.id }; val name = playlistName; showNewPlaylist = false; saveTargets = emptyList(); selectionMode = false; selectedTrackIds = emptySet(); controller.launch { controller.message = assistant.saveToPlaylist(ids, newName = name) } }, enabled = playlistName.isNotBlank()) { Text("保存") } }, dismissButton = { TextButton({ showNewPlaylist = false }) { Text("取消") } }, title = { Text("新建歌单") }, text = {
        OutlinedTextField(playlistName, { playlistName = it.take(80) }, label = { Text("歌单名称") }, singleLine = true)
    })
    // There are two paths here. A dislike vote only adds the track to the block list through the
    // assistant. controller.dislike is the path the dialog text describes as deleting the
    // audio and removing the track from every playlist.
    dislikeTarget?.let { track -> FrostedAlertDialog(onDismissRequest = { dislikeTarget = null }, confirmButton = {
        TextButton(onClick = { dislikeTarget = null; controller.launch { assistant.setRecommendationVote(track, RecommendationVote.Dislike) } }, enabled = !running) { Text("只加入名单") }
    }, dismissButton = {
        Row { TextButton(onClick = { dislikeTarget = null; controller.dislike(track) }, enabled = !running) { Text("删除并加入屏蔽名单") }; TextButton({ dislikeTarget = null }) { Text("取消") } }
    }, title = { Text(track.title) }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shows the track's recorded origin, if any, so the user can see where it came from
            // before choosing.
            TrackSourceDetails(track, state.origins[track.id])
            Text("不喜欢会删除实际音频并移出所有歌单，包括已保存的歌曲。", style = MaterialTheme.typography.bodySmall)
        }
    }) }
    // controller.dislike asks for a reason afterwards; it is saved as the dislike's comment.
    controller.reasonTrack?.let { track ->
        val reason = remember(track.id) { mutableStateOf("") }
        // The reason state is remembered per track id, so a new reason track starts with an empty
        // field. Confirm passes the state object itself to submitDislikeReason after clearing
        // reasonTrack.
        FrostedAlertDialog(onDismissRequest = { controller.reasonTrack = null }, confirmButton = {
            TextButton(onClick = { controller.reasonTrack = null; controller.launch { submitDislikeReason(controller, track, reason) } }, content = submitLabel)
        }, dismissButton = { TextButton(onClick = { controller.reasonTrack = null }, content = skipLabel) }, title = { Text("「${track.title}」") }, text = {
            OutlinedTextField(reason.value, { reason.value = it.take(500) }, Modifier.fillMaxWidth(), label = reasonLabel, placeholder = dislikeReasonHint)
        })
    }
}

/** One recommended track on a glass panel: its title, the details below it, then its actions. */
@Composable
private fun TrackListItem(track: Track, contributor: @Composable () -> Unit, actions: @Composable RowScope.() -> Unit) {
    // Every row sits on a full-width surface with the medium shape and the light glass color.
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = ResonanceColors.glassLight) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(track.title, style = MaterialTheme.typography.titleMedium)
            contributor()
            // The caller's actions are laid out in one row, centered vertically.
            Row(verticalAlignment = Alignment.CenterVertically, content = actions)
        }
    }
}
