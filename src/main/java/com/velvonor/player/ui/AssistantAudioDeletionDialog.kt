/*
 * Asks the user to confirm deleting the audio tracks an assistant has selected, and passes their
 * answer back to the assistant. AssistantDeletionPrompt reads the assistant's state and shows
 * AssistantAudioDeletionDialog only when a deletion request is pending and no assistant task is
 * running. Both answers call confirmAudioDeletion with the request id inside a coroutine launched
 * by the controller. Confirming then also calls onReload.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.AudioDeletionRequest

@Composable
internal fun AssistantAudioDeletionDialog(
    request: AudioDeletionRequest,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Tapping outside the dialog calls onDismiss, just like the cancel button, so it counts as
    // declining the deletion.
    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("确认删除", color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        title = { Text("删除助手选中的 ${request.tracks.size} 首音频？") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("以下具体文件将永久删除，并从音乐库和全部歌单移除。此操作不可撤销。")
                // The 300dp height cap makes a long track list scroll inside the dialog rather
                // than push the buttons off screen.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 300.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows are keyed by track id, and LazyColumn throws if two tracks share an id.
                    items(
                        items = request.tracks,
                        key = { it.id }
                    ) { track ->
                        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(track.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            track.sourceUri.orEmpty()
                                .takeIf { it.startsWith("/") }
                                ?.let { path ->
                                    Text(
                                        text = path,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = ResonanceColors.muted,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                        }
                    }
                }
            }
        }
    )
}

@Composable
fun AssistantDeletionPrompt(
    controller: MusicFeatureController
) {
    // If the assistant is null, a task is running or no deletion is pending, the function returns
    // early and no dialog is shown.
    val request = controller.assistant
        ?.state
        ?.collectAsState()
        ?.value
        ?.takeIf { !it.task.running }
        ?.pendingAudioDeletion
        ?: return
    // On confirm, onReload runs in the same coroutine only after confirmAudioDeletion returns.
    AssistantAudioDeletionDialog(
        request = request,
        onDismiss = { controller.launch { controller.assistant?.confirmAudioDeletion(request.id, false) } },
        onConfirm = { controller.launch { controller.assistant?.confirmAudioDeletion(request.id, true); controller.onReload() } }
    )
}
