/*
 * Renders three text buttons for one track that act only by writing to caller-owned state holders.
 * They queue the track for saving and open the playlist chooser, show the track's info, or toggle
 * the reason text.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.Track

@Composable
internal fun FlowRowScope.SaveButtons(
    track: Track,
    busy: Boolean,
    expanded: MutableState<Boolean>,
    saving: MutableState<List<Track>?>,
    choosePlaylist: MutableState<Boolean>,
    saved: Boolean,
    info: MutableState<Track?>
) {
    // The track is wrapped as a one-item list, the shape `saving` holds, and is set before
    // `choosePlaylist`. This button is disabled while busy; the other two are not.
    TextButton(onClick = { saving.value = listOf(track); choosePlaylist.value = true }, enabled = !busy) {
        Text(if (saved) "已保存 · 加入歌单" else "加入歌单")
    }
    TextButton(onClick = { info.value = track }) {
        // `Color.Unspecified` leaves the icon untinted, so it draws in its own colors.
        Icon(Icons.Default.Info, null, Modifier.size(18.dp), tint = Color.Unspecified)
    }
    TextButton(onClick = { expanded.value = !expanded.value }) {
        Text(if (expanded.value) "收起理由" else "展开理由")
    }
}
