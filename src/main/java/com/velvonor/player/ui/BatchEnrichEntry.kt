/*
 * A button that runs startBatchEnrich over the given tracks in the controller's scope and shares a
 * progress state with it. When the run ends, it shows the returned message and reloads the
 * library. The button stays disabled while that state holds a value or the track list is empty.
 */
package com.velvonor.player.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.velvonor.player.model.BatchEnrichProgress
import com.velvonor.player.model.Track
import com.velvonor.player.startBatchEnrich

/** Starts the batch enrich of [tracks]; its progress shows on the button and its report as the controller's message. */
@Composable
fun BatchEnrichEntry(tracks: List<Track>) {
    val controller = LocalMusicFeatures.current ?: return
    val progress = remember { mutableStateOf<BatchEnrichProgress?>(null) }
    val running = progress.value
    TextButton(
        onClick = {
            controller.launch {
                controller.message = startBatchEnrich(controller.services, tracks, progress).message
                controller.onReload()
            }
        },
        enabled = running == null && tracks.isNotEmpty(),
    ) {
        // While running, the label reads like "3/20 · status".
        Text(if (running == null) "补全歌词与封面" else "${running.current}/${running.total} · ${running.statusText}")
    }
}
