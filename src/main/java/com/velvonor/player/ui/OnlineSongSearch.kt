/*
 * Compose screen that searches online song sources for the typed query, lists the candidates and
 * leads into an import dialog. Results appear only while the controller's stored result query
 * equals the trimmed input, so results from an earlier search vanish as soon as the text changes.
 * "Find alternatives" narrows the list to the same title and artist from other sources and starts
 * a fresh search for them. Asking to import stores the song, target playlist and duplicate map in
 * remembered state, which opens the dialog; confirming launches onlineSongImport on the
 * controller. Leaving the screen stops any preview.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.SourceSong

@Composable
fun OnlineSongSearch(
    query: String,
    modifier: Modifier = Modifier,
) {
    // If either the controller or its assistant is null, the function returns at once and nothing
    // is drawn.
    val controller = LocalMusicFeatures.current ?: return
    val assistant = controller.assistant ?: return
    val assistantState by assistant.state.collectAsState()
    var dialogSong by remember { mutableStateOf<SourceSong?>(null) }
    var dialogPlaylist by remember { mutableStateOf<String?>(null) }
    var dialogDuplicates by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val running = assistantState.task.running
    // Example: a query of " jay " trims to "jay"; if the last completed search stored "jay", its
    // results show, otherwise the list is empty.
    val rawResults = if (query.trim() == controller.onlineResultQuery) {
        controller.onlineResults
    } else {
        emptyList()
    }
    // Keyed on query, so editing the search text drops any active alternative-source filter.
    var candidateSourceSong by remember(query) { mutableStateOf<SourceSong?>(null) }
    val candidateSong = candidateSourceSong
    // Keeps results whose title and artist match the candidate ignoring case but whose source
    // differs: for a candidate "Song"/"Artist" from source A, "song"/"artist" from B stays, while
    // the same song from A is dropped.
    val results = if (candidateSong != null) {
        rawResults.filter {
            it.title.equals(candidateSong.title, ignoreCase = true) &&
                it.artist.equals(candidateSong.artist, ignoreCase = true) &&
                it.sourceId != candidateSong.sourceId
        }
    } else {
        rawResults
    }
    // With the Unit key the effect runs once and disposes only when the screen leaves composition,
    // which is when the preview is stopped.
    DisposableEffect(Unit) { onDispose(controller::stopPreview) }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The filter and stored duplicates are cleared before searching, so new results are
            // not narrowed by an earlier alternative lookup; the button is disabled for blank
            // input or while a task runs.
            Button(
                onClick = {
                    candidateSourceSong = null
                    dialogDuplicates = emptyMap()
                    controller.searchSources(query)
                },
                enabled = query.isNotBlank() && !running,
            ) {
                OnlineSongSearchSingletons.searchOnlineSongsButtonText(this)
            }
            TextButton(onClick = { controller.onNavigate(LibraryDestination.Sources) }) { OnlineSongSearchSingletons.manageSourcesButtonText(this) }
        }
        Text(
            text = "内置歌源无需配置 AI。试听会先临时下载音频（最多 64 MB），最多播放 30 秒；会暂停当前播放，离开页面后停止。",
            style = MaterialTheme.typography.bodySmall,
        )
        // Progress is shown only during a running task, and its cancel action goes straight to the
        // assistant.
        if (running) MusicTaskProgress(assistantState.task.progress, assistant::cancel)
        if (controller.onlineError.isNotBlank()) {
            Text(controller.onlineError, color = MaterialTheme.colorScheme.error)
        }
        if (controller.message.isNotBlank()) {
            Text(controller.message, style = MaterialTheme.typography.bodySmall)
        }
        // This banner appears only while the alternatives filter is on; its button clears the
        // filter and brings back the unfiltered results.
        if (candidateSourceSong != null) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text("同歌其他来源", modifier = Modifier.weight(1f))
                TextButton(onClick = {
                    candidateSourceSong = null
                }) {
                    OnlineSongSearchSingletons.showAllButtonText(this)
                }
            }
        }
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // The key joins the source id and item id, so equal ids from two sources never
            // collide. Looking up alternatives stops the preview, sets the filter candidate and
            // searches "artist title".
            items(results, key = { it.sourceId + ":" + it.id }) { item ->
                OnlineSongItem(
                    item = item,
                    controller = controller,
                    assistant = assistant,
                    running = running,
                    onImport = { target, duplicates ->
                        dialogSong = item
                        dialogPlaylist = target
                        dialogDuplicates = duplicates
                    },
                    onFindAlternatives = { candidate ->
                        controller.stopPreview()
                        candidateSourceSong = candidate
                        controller.searchSources(candidate.artist + " " + candidate.title)
                    },
                )
            }
            // Message order: a running search wins, then alternative mode, then a finished,
            // error-free search for this exact query, else the initial prompt.
            if (results.isEmpty()) {
                item {
                    Text(
                        when {
                            running -> "正在查找候选…"
                            candidateSourceSong != null -> "本次结果没有同歌的其他来源，可以重新搜索或调整歌名、歌手。"
                            query.trim() == controller.onlineResultQuery &&
                                query.isNotBlank() && controller.onlineError.isBlank() -> "没有找到候选，试试完整歌名和歌手。"
                            else -> "输入歌名或歌手，点击搜索。"
                        },
                    )
                }
            }
        }
    }
    // The dialog stays open while dialogSong is non-null; both buttons close it by clearing it.
    dialogSong?.let { song ->
        FrostedAlertDialog(
            onDismissRequest = { dialogSong = null },
            confirmButton = {
                TextButton(onClick = {
                    val targetPlaylist = dialogPlaylist
                    dialogSong = null
                    controller.launch {
                        // The target playlist is copied to a local before the dialog closes; a
                        // null target means the song is only added to the library.
                        onlineSongImport(song, assistant, targetPlaylist, controller, dialogDuplicates)
                    }
                }, enabled = !running) { OnlineSongSearchSingletons.downloadButtonText(this) }
            },
            dismissButton = { TextButton(onClick = { dialogSong = null }) { OnlineSongSearchSingletons.cancelText(this) } },
            title = { OnlineSongSearchSingletons.downloadSongsTitle() },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(song.title + "\n" + song.artist + "\n" + song.album)
                    // If no playlist id matches, or none is selected, the library-only text is
                    // shown.
                    val targetName = controller.playlists.firstOrNull { it.id == dialogPlaylist }?.name
                    Text("目标歌单：" + (targetName ?: "仅下载到曲库"))
                    LazyColumn(modifier = Modifier.heightIn(max = 180.dp)) {
                        item {
                            TextButton(onClick = { dialogPlaylist = null }) { OnlineSongSearchSingletons.downloadToLibraryOnlyText(this) }
                        }
                        // One fixed playlist id is left out of the choices.
                        items(
                            controller.playlists.filter { it.id != "resonance-daily-recommendations" },
                            key = { it.id },
                        ) { playlist ->
                            PlaylistChoiceItem(playlist, dialogPlaylist) { dialogPlaylist = playlist.id }
                        }
                    }
                    Text(
                        "成功后长期保存，可在下载与空间释放本地文件。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }
}
