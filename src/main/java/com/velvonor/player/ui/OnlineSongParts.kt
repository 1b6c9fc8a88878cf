/*
 * Shows one online search result and one playlist choice, and runs the download step for a song.
 * OnlineSongItem sends preview taps straight to the controller. It passes download and
 * source-switch taps to the caller through onImport and onFindAlternatives. onlineSongImport is a
 * suspend function, so it needs a coroutine. It reports the outcome only by setting
 * controller.message.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.SourceSong
import com.velvonor.player.platform.MusicAssistantServices
import java.util.concurrent.CancellationException

/** One online search result: song line, preview, download (into the chosen playlist) and other sources. */
@Composable
internal fun OnlineSongItem(
    item: SourceSong,
    controller: MusicFeatureController,
    assistant: MusicAssistantServices,
    running: Boolean,
    onImport: (String?, Map<String, String>) -> Unit,
    onFindAlternatives: (SourceSong) -> Unit,
) {
    Surface(shape = MaterialTheme.shapes.medium, color = ResonanceColors.glassLight) {
        Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.title, style = MaterialTheme.typography.titleSmall)
            // Blank artist or album values are dropped before joining, so a song with only an
            // artist shows no stray separator. If both are blank, the line is empty.
            Text(listOf(item.artist, item.album).filter { it.isNotBlank() }.joinToString(" · "), color = ResonanceColors.muted)
            Row {
                // All three buttons are disabled while running is true, so none of them starts a
                // preview, download or source switch during an ongoing task.
                TextButton(onClick = { controller.startPreview(item) }, enabled = !running) { Text("试听") }
                // The download button always passes a null playlist id and an empty map to
                // onImport.
                TextButton(onClick = { onImport(null, emptyMap()) }, enabled = !running, content = OnlineSongSearchSingletons.downloadButtonText)
                TextButton(onClick = { onFindAlternatives(item) }, enabled = !running, content = OnlineSongSearchSingletons.switchSourceButtonText)
            }
        }
    }
}

/** A playlist the downloaded song can go to; the chosen one is marked. */
@Composable
internal fun PlaylistChoiceItem(playlist: Playlist, selectedId: String?, onSelect: () -> Unit) {
    TextButton(onClick = onSelect) {
        // The check mark prefix is the only sign of selection. Tapping any choice just calls
        // onSelect.
        Text(if (playlist.id == selectedId) "✓ " + playlist.name else playlist.name)
    }
}

/** Downloads [song] into the library (and [playlistId] when set), then reloads; the outcome goes to the controller's message. */
internal suspend fun onlineSongImport(
    song: SourceSong,
    assistant: MusicAssistantServices,
    playlistId: String?,
    controller: MusicFeatureController,
    duplicates: Map<String, String>,
) {
    try {
        // Reload and the success message happen only after importSourceSong returns. If it throws,
        // neither runs and the failure message is set instead.
        assistant.importSourceSong(song, playlistId)
        controller.onReload()
        controller.message = "已下载并保存"
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // When the exception has no message, the template prints the word null after the prefix.
        controller.message = "下载未完成：${exception.message}"
    }
}
