/*
 * Holds the building blocks shared by the library and tool screens: the detail-page type, headers,
 * a scrolling tool page, panels, empty states, task progress, icon shortcuts, and the playlist and
 * track dialogs. The dialogs all render through FrostedAlertDialog and take most button labels
 * from ComposableSingletonsPlaylistDialogs; the caller decides what confirm and dismiss do. Only
 * the playlist-picking dialog and the rename dialog remember input of their own: a chosen playlist
 * id and a draft name.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Comment
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.PlaylistPlay
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.ThumbDown
import androidx.compose.material.icons.rounded.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track

/** The detail page the library shows over its tabs. */
sealed class LibraryDetail {
    /**
     * A sealed hierarchy, so a when over it can cover all four pages without an else branch.
     */
    data object Favorites : LibraryDetail()
    /**
     * Pages are named by playlist id, or by album or artist name given as plain strings.
     */
    data class PlaylistDetail(val playlistId: String) : LibraryDetail()
    data class AlbumDetail(val album: String) : LibraryDetail()
    data class ArtistDetail(val artist: String) : LibraryDetail()
}

/**
 * A section title with 18 dp above and 8 dp below, so consecutive sections keep the same spacing.
 */
@Composable
internal fun SectionHeader(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.padding(top = 18.dp, bottom = 8.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        color = ResonanceColors.textPrimary,
    )
}

/** A scrolling tool page with a back row and a title; [finished] is the wide-layout flag the router passes. */
@Composable
internal fun ToolPage(
    title: String,
    onBack: () -> Unit,
    finished: Boolean = false,
    backContentDescription: String = "返回",
    content: @Composable ColumnScope.() -> Unit,
) {
    // The whole page scrolls as one column, so content must not put an unbounded vertical
    // LazyColumn directly inside it; Compose rejects infinite height constraints.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (finished) 28.dp else 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, backContentDescription) }
            Text(title, style = MaterialTheme.typography.headlineMedium, color = ResonanceColors.textPrimary)
        }
        // A fixed 8 dp gap between the back row and the content.
        Spacer(Modifier.size(8.dp))
        content()
    }
}

/** A rounded panel with an optional eyebrow, a title, a body text and extra content. */
@Composable
internal fun ListPanel(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    eyebrow: String? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // Fills the width. The caller's modifier comes first, so its size and padding apply outside
    // the 20 dp rounded surface.
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = ResonanceColors.canvasElevated) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            eyebrow?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = ResonanceColors.primary) }
            Text(title, style = MaterialTheme.typography.titleMedium, color = ResonanceColors.textPrimary)
            // A blank body is left out, so the title sits directly above the content.
            if (body.isNotBlank()) Text(body, style = MaterialTheme.typography.bodyMedium, color = ResonanceColors.muted)
            content()
        }
    }
}

/**
 * A centred icon, title and body for a list with nothing to show. The icon carries no content
 * description.
 */
@Composable
internal fun EmptyState(icon: ImageVector, title: String, body: String, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth().padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, contentDescription = null, tint = ResonanceColors.dim, modifier = Modifier.size(40.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, color = ResonanceColors.textPrimary)
        Text(body, style = MaterialTheme.typography.bodyMedium, color = ResonanceColors.muted)
    }
}

/** The running task's stage, counts and bar, with a cancel button. */
@Composable
internal fun MusicTaskProgress(progress: ImportProgress, onCancel: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Counts show only when total is positive: 3 completed of a total of 12 adds " 3/12"
            // after the stage.
            val counts = if (progress.total > 0) " ${progress.completed}/${progress.total}" else ""
            Text(progress.stage + counts, Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
            TextButton(onClick = onCancel) { Text("取消") }
        }
        // A fraction reported by the task takes precedence. Otherwise 3 of 12 gives 0.25, and with
        // no total the bar is indeterminate.
        val fraction = progress.fraction
            ?: if (progress.total > 0) progress.completed.toFloat() / progress.total else null
        // Clamped because completed can exceed total: 13 of 12 would be about 1.08 and is drawn as
        // a full bar.
        if (fraction != null) LinearProgressIndicator({ fraction.coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
        else LinearProgressIndicator(Modifier.fillMaxWidth())
        // The detail text falls back to the file name, and nothing is shown when both are blank.
        val detail = progress.detail.ifBlank { progress.fileName }
        if (detail.isNotBlank()) Text(detail, style = MaterialTheme.typography.bodySmall, color = ResonanceColors.muted)
    }
}

/** An icon button of at least 48 dp whose content description is always set. */
@Composable
internal fun AccessibleIconButton(
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Only the minimum height is raised here. The description is set through semantics, so it
    // applies even when the content icon has none.
    IconButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp).semantics { this.contentDescription = contentDescription },
        enabled = enabled,
        content = content,
    )
}

/**
 * These four icons carry their own content descriptions.
 */
@Composable internal fun MoveUpIcon() = Icon(Icons.Rounded.KeyboardArrowUp, "上移")
@Composable internal fun MoveDownIcon() = Icon(Icons.Rounded.KeyboardArrowDown, "下移")
@Composable internal fun PlayNextIcon() = Icon(Icons.Rounded.PlaylistPlay, "下一首播放")
@Composable internal fun RemoveFromQueueIcon() = Icon(Icons.Rounded.RemoveCircleOutline, "移出队列")
/**
 * These four icons have no content description and are drawn at 18 dp.
 */
@Composable internal fun ThumbUpIcon() = Icon(Icons.Rounded.ThumbUp, null, Modifier.size(18.dp))
@Composable internal fun ThumbDownIcon() = Icon(Icons.Rounded.ThumbDown, null, Modifier.size(18.dp))
@Composable internal fun PlaylistAddIcon() = Icon(Icons.AutoMirrored.Filled.PlaylistAdd, null, Modifier.size(18.dp))
@Composable internal fun CommentIcon() = Icon(Icons.AutoMirrored.Rounded.Comment, null, Modifier.size(18.dp))

@Composable
internal fun BatchDeleteTracksDialog(
    count: Int,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    tracks: List<Track> = emptyList(),
) {
    // The button labels come from ComposableSingletonsPlaylistDialogs, which the other playlist
    // dialogs below also use.
    val labels = ComposableSingletonsPlaylistDialogs
    // The title uses count rather than tracks.size, so a caller can pass a count with an empty
    // list and get no track list.
    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm, content = labels.confirmBatchDeleteText) },
        dismissButton = { TextButton(onClick = onDismiss, content = labels.batchDeleteCancelText) },
        title = { Text("删除 $count 首歌曲？") },
        text = {
            Column {
                Text("本地音频文件会被删除，无法恢复。")
                // The list is capped at 240 dp tall and keyed by track id through
                // BatchDeleteTracksItemKey.
                if (tracks.isNotEmpty()) {
                    val row = BatchDeleteTracksItemContent(tracks)
                    LazyColumn(Modifier.heightIn(max = 240.dp).padding(top = 8.dp)) {
                        items(tracks.size, BatchDeleteTracksItemKey(Track::id, tracks)) { index -> row.invoke(this, index) }
                    }
                }
            }
        },
    )
}

/** Picks one playlist for [count] tracks; [onAdd] gets the chosen id, [onCreate] asks for a new playlist. */
@Composable
internal fun BatchAddToPlaylistDialog(
    playlists: List<Playlist>,
    count: Int,
    onDismiss: () -> Unit,
    onAdd: (String) -> Unit,
    onCreate: () -> Unit,
) {
    val labels = ComposableSingletonsPlaylistDialogs
    // An empty string means nothing is chosen, and the add button stays disabled until chosen
    // holds an id.
    val chosen = remember { mutableStateOf("") }
    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onAdd(chosen.value) }, enabled = chosen.value.isNotEmpty()) { Text("加入") } },
        dismissButton = { TextButton(onClick = onDismiss, content = labels.saveCancelText) },
        title = { Text("将 $count 首加入歌单") },
        text = {
            LazyColumn(Modifier.heightIn(max = 320.dp)) {
                // Rows are keyed by playlist id. PlaylistItemContent receives the shared chosen
                // state, and the row whose id matches gets a check mark.
                items(playlists.size, PlaylistItemKey(Playlist::id, playlists)) { index ->
                    val selected = playlists[index].id == chosen.value
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PlaylistItemContent(playlists, index, chosen)
                        if (selected) Text("✓", color = ResonanceColors.primary)
                    }
                }
                // The create entry is the last list item, so it scrolls along with the playlists.
                item { TextButton(onClick = onCreate, content = labels.newPlaylistText) }
            }
        },
    )
}

@Composable
internal fun RenamePlaylistDialog(name: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    val labels = ComposableSingletonsPlaylistDialogs
    // Keyed on name, so opening the dialog for another playlist resets the text to that playlist's
    // name.
    var text by remember(name) { mutableStateOf(name) }
    // The saved name is trimmed, so "  Road  " becomes "Road", and a blank field disables the save
    // button.
    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(text.trim()) }, enabled = text.isNotBlank(), content = labels.saveText) },
        dismissButton = { TextButton(onClick = onDismiss, content = labels.saveCancelText) },
        title = { Text("重命名歌单") },
        text = { OutlinedTextField(text, { text = it }, singleLine = true, label = labels.playlistNameLabel) },
    )
}

@Composable
internal fun DeletePlaylistDialog(name: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val labels = ComposableSingletonsPlaylistDialogs
    // The dialog does nothing by itself: confirm and dismiss only call the caller's lambdas.
    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm, content = labels.confirmDeleteText) },
        dismissButton = { TextButton(onClick = onDismiss, content = labels.confirmDeleteCancelText) },
        title = { Text("删除歌单「$name」？") },
        text = { Text("只删除歌单，歌曲仍保留在曲库中。") },
    )
}

/** The top bar's icons. */
internal object Resonance117Icons {
    /**
     * Declared as getters, so this object stores no icon fields of its own.
     */
    val Back: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBack
    val Search: ImageVector get() = Icons.Rounded.Search
    val Tasks: ImageVector get() = Icons.Rounded.Checklist
}
