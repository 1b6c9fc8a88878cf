/*
 * Shows a track's details and deletes its local audio after a confirmation. The dialog reads the
 * track's origin from the assistant's state and its listening stats from the services; both are
 * null when no music features are provided. The delete button only sets a flag, and that flag
 * shows the batch delete dialog with this single track.
 */
package com.velvonor.player.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.Track

/**
 * 歌曲详情 of the full player: the track's details and sources (歌曲与来源) with its listening
 * statistics and the active preset, and 删除本地音频 behind the batch delete's confirmation.
 */
@Composable
internal fun TrackDetailsDialog(track: Track, preset: AudioEffectPreset, onDelete: (Track) -> Unit, onDismiss: () -> Unit) {
    val music = LocalMusicFeatures.current
    // collectAsState subscribes to the assistant's state, so the origin updates as that state
    // changes. A null at any step leaves origin null.
    val origin = music?.assistant?.state?.collectAsState()?.value?.origins?.get(track.id)
    var confirmDelete by remember { mutableStateOf(false) }
    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = closeButtonText) },
        dismissButton = { TextButton(onClick = { confirmDelete = true }) { deleteLocalAudioText() } },
        title = songsAndSourcesLabel,
        text = { TrackSourceDetails(track, origin, music?.services?.getTrackListeningStats(track.id), preset) },
    )
    if (confirmDelete) {
        // Confirming clears the flag, closes the details through onDismiss and then calls
        // onDelete. Cancelling only clears the flag. The count of 1 matches the one-track list.
        BatchDeleteTracksDialog(1, { confirmDelete = false }, { confirmDelete = false; onDismiss(); onDelete(track) }, listOf(track))
    }
}
