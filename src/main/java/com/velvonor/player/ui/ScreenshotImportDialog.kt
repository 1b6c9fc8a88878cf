/*
 * Shows a large dialog for checking playlists recognised from a screenshot. The user can rename
 * playlists, edit each track's title, artist and album, and tick which tracks to import. Edits
 * live in two pieces of remembered state, playlists and selected. snapshot() folds them back into
 * the draft, which the debounced effect and dismiss() both save. selectedPlaylists drops unticked
 * tracks to build the import payload, and canImport gates the confirm button on it. While the
 * assistant's task is running, the buttons are disabled and dismissing neither saves nor hides the
 * draft.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velvonor.player.design.resonanceGlass
import com.velvonor.player.model.ScreenshotImportDraft
import com.velvonor.player.model.ScreenshotPlaylistDraft
import com.velvonor.player.model.SongRequest
import com.velvonor.player.platform.MusicAssistantServices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

@Composable
fun ScreenshotImportDialog(draft: ScreenshotImportDraft) {
    // Nothing is rendered when either the feature controller or its assistant is missing.
    val controller = LocalMusicFeatures.current ?: return
    val assistant = controller.assistant ?: return
    val state by assistant.state.collectAsState()
    // Keyed on draft.id, so a different draft replaces these local edits instead of inheriting the
    // previous draft's playlists.
    var playlists by remember(draft.id) { mutableStateOf(draft.playlists) }
    // Selected tracks are keyed by (playlist index, track index); stored in the draft as "playlist:track".
    var selected by remember(draft.id) {
        // A null selectedTracks starts with every track ticked. Otherwise only matching pairs are
        // ticked: with selectedTracks {"0:1"} and two tracks in playlist 0, the set is {(0, 1)}.
        mutableStateOf(
            draft.playlists.flatMapIndexed { playlistIndex, playlist ->
                playlist.tracks.indices
                    .filter { draft.selectedTracks == null || "$playlistIndex:$it" in draft.selectedTracks }
                    .map { playlistIndex to it }
            }.toSet()
        )
    }
    // Recomputed on each recomposition, and playlists left with no ticked tracks are dropped. With
    // two playlists and selected {(1, 0)}, the result holds one playlist containing only playlist
    // 1's first track.
    val selectedPlaylists = playlists.mapIndexedNotNull { playlistIndex, playlist ->
        val tracks = playlist.tracks.filterIndexed { trackIndex, _ -> playlistIndex to trackIndex in selected }
        if (tracks.isEmpty()) null else playlist.copy(tracks = tracks)
    }
    // Needs at least one ticked track, a non-blank name on every kept playlist, and a non-blank
    // title and artist on every kept track. Unticked tracks with blank fields do not block the
    // import.
    val canImport = selectedPlaylists.isNotEmpty() && selectedPlaylists.all { playlist ->
        playlist.name.isNotBlank() && playlist.tracks.all { it.title.isNotBlank() && it.artist.isNotBlank() }
    }
    // Writes the pairs back in "playlist:track" string form, so a saved selection is restored by
    // the initialiser above.
    fun snapshot() = draft.copy(playlists = playlists, selectedTracks = selected.map { "${it.first}:${it.second}" }.toSet())
    fun dismiss() {
        // While a task runs, dismissing does nothing and the dialog stays open. Otherwise the
        // draft is saved first, and the id is marked hidden only if that save returns without
        // throwing.
        if (!state.task.running) {
            controller.launch {
                assistant.saveScreenshotImportDraft(snapshot())
                controller.hiddenScreenshotDraftId = draft.id
            }
        }
    }
    // Builds new lists instead of mutating, so the state write triggers recomposition and restarts
    // the autosave effect keyed on playlists.
    fun changeTrack(playlistIndex: Int, trackIndex: Int, request: SongRequest) {
        playlists = playlists.mapIndexed { index, playlist ->
            if (index == playlistIndex) {
                playlist.copy(tracks = playlist.tracks.mapIndexed { i, item -> if (i == trackIndex) request else item })
            } else {
                playlist
            }
        }
    }
    fun discard() {
        controller.launch { discardImport(assistant) }
    }
    fun confirm() {
        // Imports only the filtered selectedPlaylists captured at this composition, with their
        // edited names and fields, not the draft's full lists.
        controller.launch { runScreenshotImport(assistant, draft, selectedPlaylists, controller) }
    }
    // Debounced autosave of the edited draft.
    LaunchedEffect(playlists, selected) {
        // Any change to playlists or selected cancels this effect and starts it again, so only the
        // state after 300 ms without edits gets saved.
        delay(300)
        try {
            assistant.saveScreenshotImportDraft(snapshot())
        } catch (e: CancellationException) {
            // Rethrown so that a cancellation caused by a newer edit ends the effect quietly
            // instead of being reported as a failed save.
            throw e
        } catch (e: Exception) {
            // The error is shown only while the assistant's current draft is still this one, so a
            // failure for a replaced or cleared draft stays silent.
            if (assistant.state.value.screenshotDraft?.id == draft.id) {
                controller.message = "草稿保存失败：${e.message}"
            }
        }
    }
    // The platform default width is turned off so that the 94% width, capped at 760 dp, takes
    // effect.
    Dialog(onDismissRequest = ::dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .widthIn(max = 760.dp)
                .fillMaxHeight(0.92f)
                .resonanceGlass(MaterialTheme.shapes.large),
            shape = MaterialTheme.shapes.large,
            color = Color.Transparent,
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("核对截图歌单", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "已选择 ${selected.size} 首 · ${draft.recognition}。可编辑歌名、歌手和专辑；确认后再匹配本地或下载。",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row {
                    // Rebuilds the full set from the current playlists, covering every track index
                    // of every playlist.
                    TextButton(onClick = {
                        selected = playlists.flatMapIndexed { playlistIndex, playlist ->
                            playlist.tracks.indices.map { playlistIndex to it }
                        }.toSet()
                    }) { Text("全选") }
                    TextButton(onClick = { selected = emptySet() }) { Text("清空选择") }
                }
                // weight(1f) gives the list the remaining height, so the action row below stays on
                // screen however many tracks there are.
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    playlists.forEachIndexed { playlistIndex, playlist ->
                        item(key = "header-$playlistIndex", contentType = "header") {
                            OutlinedTextField(
                                value = playlist.name,
                                onValueChange = { name ->
                                    playlists = playlists.mapIndexed { index, item ->
                                        if (index == playlistIndex) item.copy(name = name.take(80)) else item
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("歌单名") },
                                singleLine = true,
                            )
                        }
                        itemsIndexed(
                            playlist.tracks,
                            key = { songIndex, _ -> "$playlistIndex-$songIndex" },
                            contentType = { _, _ -> "song" },
                        ) { songIndex, request ->
                            val key = playlistIndex to songIndex
                            Row(
                                Modifier.fillMaxWidth().clickable {
                                    // Tapping anywhere on the row toggles the same pair the
                                    // checkbox does.
                                    selected = if (key in selected) selected - key else selected + key
                                },
                                verticalAlignment = Alignment.Top,
                            ) {
                                Checkbox(key in selected, onCheckedChange = { checked ->
                                    selected = if (checked) selected + key else selected - key
                                })
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // The fields are seeded from request when first composed at
                                    // this position. After that they hold their own text, and
                                    // update() copies it outward.
                                    var title by remember(playlistIndex, songIndex) {
                                        mutableStateOf(request.title)
                                    }
                                    var artist by remember(playlistIndex, songIndex) {
                                        mutableStateOf(request.artist.orEmpty())
                                    }
                                    var album by remember(playlistIndex, songIndex) {
                                        mutableStateOf(request.album.orEmpty())
                                    }
                                    // update() copies all three local fields into the request, so
                                    // editing any one field also writes the current text of the
                                    // other two. An empty artist or album is stored as an empty
                                    // string.
                                    fun update() = changeTrack(
                                        playlistIndex,
                                        songIndex,
                                        request.copy(
                                            title = title,
                                            artist = artist,
                                            album = album,
                                        ),
                                    )
                                    // Each field sets its local value before calling update(), so
                                    // the copied request includes the keystroke just typed.
                                    OutlinedTextField(title, { title = it; update() }, label = { Text("歌名") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                                    OutlinedTextField(artist, { artist = it; update() }, label = { Text("歌手（可空）") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                                    OutlinedTextField(album, { album = it; update() }, label = { Text("专辑（可空）") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                                }
                            }
                        }
                    }
                }
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Discarding goes through discardImport with no confirmation step and is
                    // blocked while a task runs, just like saving.
                    TextButton(onClick = { discard() }, enabled = !state.task.running) { Text("舍弃草稿") }
                    TextButton(onClick = { dismiss() }, enabled = !state.task.running) { Text("保存草稿") }
                    Button(onClick = { confirm() }, enabled = canImport && !state.task.running) {
                        // The count is selected.size across all playlists, so it can include
                        // tracks that canImport still rejects.
                        Text("确认导入 ${selected.size} 首")
                    }
                }
            }
        }
    }
}
