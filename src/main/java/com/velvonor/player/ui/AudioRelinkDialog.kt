/*
 * Offers a button that scans the given tracks for missing audio sources, then opens a dialog where
 * the user picks which proposed new locations to apply. Both the scan and the apply step run
 * through the controller from LocalMusicFeatures via controller.launch. The state holders are
 * handed to the controller, so it can fill in the missing count and match list and change the
 * selection or close the dialog. A non-null match list opens the dialog, and setting it back to
 * null closes it.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velvonor.player.model.AudioRelinkMatch
import com.velvonor.player.model.Track

@Composable
fun AudioRelinkEntry(tracks: List<Track>) {
    // With no controller provided in the composition, the entry renders nothing at all.
    val controller = LocalMusicFeatures.current ?: return
    // The raw state holders are kept next to the delegated vars because the controller methods
    // receive the holders themselves and write into them.
    val scanningState = remember { mutableStateOf(false) }
    var scanning by scanningState
    val matchesState = remember { mutableStateOf<List<AudioRelinkMatch>?>(null) }
    var matches by matchesState
    // Only the controller writes this count; here it is just read for the dialog text.
    val missingCountState = remember { mutableStateOf(0) }
    val missingCount by missingCountState

    TextButton(
        onClick = {
            scanning = true
            controller.launch {
                // The scanning flag is set before launching, so a second tap is blocked at once,
                // and the finally block clears it whether the scan completes or throws.
                try {
                    controller.runAudioRelinkScan(tracks, missingCountState, matchesState, scanningState)
                } finally {
                    scanning = false
                }
            }
        },
        enabled = !scanning
    ) {
        Text(if (scanning) "正在查找失效音频…" else "批量修复失效音频路径")
    }

    // Shows whatever status text the controller holds, hidden while it is blank.
    if (controller.message.isNotBlank()) {
        Text(
            controller.message,
            modifier = Modifier.padding(horizontal = 16.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }

    val found = matches
    // A null list means no scan result is pending, while an empty list still opens the dialog with
    // confirm disabled. The selection is remembered against found, so each new result list starts
    // with all of its tracks chosen.
    if (found != null) {
        // Every match starts out selected.
        val selectedState = remember(found) { mutableStateOf(found.map { it.track.id }.toSet()) }
        var selected by selectedState
        val savingState = remember { mutableStateOf(false) }
        var saving by savingState

        // While saving, outside dismissal is ignored, so the dialog cannot close during a running
        // apply.
        Dialog(
            onDismissRequest = { if (!saving) matches = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // Platform default width is off, so the surface sizes itself: 94% of the window width
            // capped at 680 dp, and 85% of the height.
            Surface(
                modifier = Modifier
                    .fillMaxWidth(0.94f)
                    .widthIn(max = 680.dp)
                    .fillMaxHeight(0.85f),
                shape = MaterialTheme.shapes.large
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text("核对新的音频位置", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "失效 $missingCount 首，唯一文件名匹配 ${found.size} 首；重名或无法确认的歌曲保留原记录。只更改来源，不移动或删除文件。"
                    )
                    // The weight lets the list take the space between the header text and the
                    // button row, so long lists scroll instead of pushing the buttons away.
                    LazyColumn(Modifier.weight(1f)) {
                        // Track ids key the rows, so they must be distinct within found.
                        items(found, key = { it.track.id }, contentType = { "relink" }) { match ->
                            val checked = match.track.id in selected
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Each toggle builds a new set with the id added or removed, and
                                // the checkboxes lock while saving.
                                Checkbox(
                                    checked = checked,
                                    onCheckedChange = { isChecked ->
                                        selected = if (isChecked) selected + match.track.id
                                        else selected - match.track.id
                                    },
                                    enabled = !saving
                                )
                                Text(match.track.title)
                            }
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End
                    ) {
                        TextButton(onClick = { matches = null }, enabled = !saving) {
                            Text("取消")
                        }
                        // With three matches and one unchecked, the label counts 2, and only those
                        // two ids are in selectedState when the plan is applied.
                        Button(
                            onClick = {
                                saving = true
                                controller.launch {
                                    try {
                                        controller.applyAudioRelinkPlan(found, selectedState, matchesState, savingState)
                                    } finally {
                                        saving = false
                                    }
                                }
                            },
                            enabled = !saving && selected.isNotEmpty()
                        ) {
                            Text(if (saving) "正在保存…" else "确认修复 ${selected.size} 首")
                        }
                    }
                }
            }
        }
    }
}
