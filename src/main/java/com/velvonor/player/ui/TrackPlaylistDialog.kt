/*
 * Shows a dialog where the user ticks which playlists should hold one track and can optionally
 * type a name for a new playlist; nothing is reported until the confirm button is pressed. The
 * ticked set lives only in local state, seeded from the playlists whose tracks already include the
 * track's id. On confirm the dialog first calls onDismiss, then calls onMembershipChange for each
 * playlist whose chosen state differs from both the starting set and its current contents, and
 * finally passes the trimmed new name to onCreate if the create field is open. All per-track state
 * is keyed on track.id, so a different track starts fresh.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track

@Composable
fun TrackPlaylistDialog(
    track: Track,
    playlists: List<Playlist>,
    onDismiss: () -> Unit,
    onMembershipChange: (Track, String, Boolean) -> Unit,
    onCreate: ((String) -> Unit)? = null
) {
    // Keyed only on track.id, so later changes to playlists for the same track do not update this
    // starting set. Example: A holds the track and B does not, which gives {A}.
    val initialSelectedIds = remember(track.id) {
        playlists.filter { playlist ->
            playlist.tracks.any { item -> item.id == track.id }
        }.map { it.id }.toSet()
    }
    // Seeding from initialSelectedIds means confirming an untouched dialog produces no membership
    // calls.
    var selectedIds by remember(track.id) { mutableStateOf(initialSelectedIds) }
    var query by remember(track.id) { mutableStateOf("") }
    var creating by remember(track.id) { mutableStateOf(false) }
    var newName by remember(track.id) { mutableStateOf("") }
    // The query is trimmed before matching, and contains("") is true, so a blank or
    // whitespace-only query keeps every playlist.
    val filteredPlaylists = remember(playlists, query) {
        playlists.filter { playlist ->
            playlist.name.contains(query.trim(), ignoreCase = true)
        }
    }

    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("加入歌单") },
        text = {
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                // The header is one lazy item with a fixed key, so the title, hint, search field
                // and create controls scroll with the rows inside the 360 dp height cap.
                item(key = "description") {
                    Text(
                        text = track.title,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "勾选加入，取消勾选移出，完成后保存。",
                        style = MaterialTheme.typography.bodySmall,
                        color = ResonanceColors.muted
                    )
                    Spacer(Modifier.height(12.dp))
                    // The search field shows only from eight playlists up. If the list later drops
                    // below eight, the field hides but the remembered query still filters.
                    if (playlists.size >= 8) {
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it.take(100) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text("搜索歌单") }
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                    if (onCreate != null) {
                        if (creating) {
                            OutlinedTextField(
                                value = newName,
                                onValueChange = { newName = it.take(60) },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                                label = { Text("新建歌单") },
                                supportingText = { Text("与当前歌曲挂钩，完成时保存") }
                            )
                            // Collapsing clears the name and sets creating to false, so confirm
                            // will not call onCreate.
                            TextButton(
                                onClick = {
                                    creating = false
                                    newName = ""
                                },
                                content = { Text("收起") }
                            )
                        } else {
                            TextButton(
                                onClick = { creating = true },
                                content = { Text("新建歌单") }
                            )
                        }
                    }
                }
                // The message covers three cases: no playlists with creation available, no
                // playlists without it, or playlists that exist but none match the query.
                if (filteredPlaylists.isEmpty()) {
                    item(key = "empty") {
                        Text(
                            text = when {
                                playlists.isEmpty() && onCreate != null -> "还没有歌单，可直接新建。"
                                playlists.isEmpty() -> "还没有歌单，可先在音乐库新建一个。"
                                else -> "没有匹配的歌单"
                            },
                            color = ResonanceColors.muted
                        )
                    }
                }
                // The "playlist:" prefix keeps row keys distinct from the "description" and
                // "empty" item keys.
                items(filteredPlaylists, key = { playlist -> "playlist:${playlist.id}" }) { playlist ->
                    val checked = selectedIds.contains(playlist.id)
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = checked,
                            onCheckedChange = { nextChecked ->
                                selectedIds = if (nextChecked) {
                                    selectedIds + playlist.id
                                } else {
                                    selectedIds - playlist.id
                                }
                            }
                        )
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clickable {
                                    // Uses the checked value captured for this row and inverts it,
                                    // so tapping the name acts like tapping the box.
                                    selectedIds = if (checked) {
                                        selectedIds - playlist.id
                                    } else {
                                        selectedIds + playlist.id
                                    }
                                }
                                .padding(vertical = 4.dp)
                        ) {
                            Text(playlist.name, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text(
                                "${playlist.tracks.size} 首",
                                color = ResonanceColors.muted,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    playlists.forEach { playlist ->
                        val targetSelected = selectedIds.contains(playlist.id)
                        // Membership is read again at confirm time from the playlist as passed in
                        // now, not from the remembered starting set.
                        val currentlyContains = playlist.tracks.any { item -> item.id == track.id }
                        // Both checks must pass. Example: A started with the track and the user
                        // unticks it, so target is false while initial and current are true, and a
                        // removal is sent. If A had already lost the track, current is false like
                        // target, so the call is skipped.
                        if (targetSelected != initialSelectedIds.contains(playlist.id) &&
                            targetSelected != currentlyContains
                        ) {
                            onMembershipChange(track, playlist.id, targetSelected)
                        }
                    }
                    if (creating && onCreate != null) {
                        // The name is trimmed here, and the enabled rule below guarantees it is
                        // not blank.
                        onCreate(newName.trim())
                    }
                },
                enabled = !creating || newName.isNotBlank()
            ) {
                // With no playlists and no create callback there is nothing to save, so confirm is
                // labelled as close.
                Text(if (playlists.isEmpty() && onCreate == null) "关闭" else "完成")
            }
        },
        dismissButton = if (playlists.isEmpty() && onCreate == null) {
            // In that same case the separate dismiss button is left out, so only one close button
            // shows.
            null
        } else {
            { TextButton(onClick = onDismiss, content = { Text("关闭") }) }
        }
    )
}
