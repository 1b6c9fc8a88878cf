/*
 * Shows a dialog for exporting or importing a playlist package and reports the user's decision
 * through onConfirm. In export mode, each option row writes into one shared selectedPlaylist
 * state, where null stands for the whole library. The confirm button reads that state only when it
 * is clicked. In import mode, the dialog only explains the step and confirms with null, so the
 * caller must use isExport to tell the two null meanings apart. PlaylistOption draws one
 * radio-style row and holds no state of its own.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.model.Playlist
import com.velvonor.player.platform.ResonanceBackHandler

@Composable
fun SyncPackageDialog(
    isExport: Boolean,
    playlists: List<Playlist>,
    onDismiss: () -> Unit,
    onConfirm: (String?) -> Unit
) {
    // Selection starts at null, so the whole-library option is preselected; remember keeps the
    // choice across recompositions but resets it each time the dialog leaves composition.
    var selectedPlaylist: String? by remember { mutableStateOf(null) }
    // A back press dismisses the dialog just as an outside tap or the cancel button does.
    ResonanceBackHandler(enabled = true, onBack = onDismiss)

    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = remember(onConfirm, isExport) {
                    {
                        // The cached lambda reads the delegated state at click time, so keying on
                        // onConfirm and isExport alone cannot give a stale selection; e.g. export
                        // with playlist "a" chosen sends "a", while import always sends null.
                        onConfirm(if (isExport) selectedPlaylist else null)
                    }
                }
            ) { Text(if (isExport) "导出" else "选择歌单文件") }
        },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text(if (isExport) "导出歌单文件" else "导入歌单文件") },
        text = {
            if (isExport) {
                // The height cap makes long playlist lists scroll inside the dialog, and
                // selectableGroup lets accessibility services treat the rows as one radio group.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 360.dp)
                        .selectableGroup()
                ) {
                    item(key = "description", contentType = "description") {
                        Text("选择一个歌单导出为 .resonance 文件，包含该歌单的所有歌曲、专辑封面和配词。")
                    }
                    // Both the library row and the playlist rows use the "option" content type, so
                    // the lazy list can reuse their compositions for each other.
                    item(key = "library", contentType = "option") {
                        val selected = selectedPlaylist == null
                        val onClick = remember { { selectedPlaylist = null } }
                        PlaylistOption(
                            title = "整个音乐库",
                            subtitle = "全部歌单与本地曲目",
                            selected = selected,
                            onClick = onClick
                        )
                    }
                    // The "playlist:" prefix keeps playlist keys apart from the fixed
                    // "description" and "library" keys; playlist ids must still be unique, because
                    // LazyColumn requires distinct keys.
                    items(
                        items = playlists,
                        key = { "playlist:${it.id}" },
                        contentType = { "option" }
                    ) { playlist ->
                        val onClick = remember(playlist) { { selectedPlaylist = playlist.id } }
                        PlaylistOption(
                            title = playlist.name,
                            subtitle = playlist.subtitle,
                            selected = selectedPlaylist == playlist.id,
                            onClick = onClick
                        )
                    }
                }
            } else {
                Text(
                    "选择一个 .resonance 歌单文件（普通 Zip，无需密码）。包内的歌曲、封面和歌单会合并到本机音乐库。",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    )
}

@Composable
private fun PlaylistOption(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null onClick leaves click handling to the row's selectable modifier, so the whole
        // 48dp-high row is a single touch target.
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(4.dp))
        // The weight gives the text column whatever width the radio button leaves, and single-line
        // ellipsis keeps long names from growing the row.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                subtitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
