/*
 * Renders one song search result as a card with the title, an artist and album line, a source,
 * version and duration line, an optional error, and a wrapping row of action buttons. The caller
 * supplies shared state as State and MutableState holders. The buttons drive preview through the
 * feature controller and hand the chosen song to outside code by writing it into pending or
 * alternate. The key ties this card to its entry in the errors map and to the controller's
 * previewId.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.SourceSong

/**
 * busy is a plain value fixed for this instance. When it is true, every button is disabled except
 * the one stopping this card's own preview.
 */
private class SongResultContent(
    private val song: SourceSong,
    private val key: String,
    private val state: State<MusicAssistantState>,
    private val errors: MutableState<Map<String, String>>,
    private val feature: MusicFeatureController,
    private val busy: Boolean,
    private val alternate: MutableState<SourceSong?>,
    private val playlistId: MutableState<String?>,
    private val pending: MutableState<SourceSong?>
) {

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // ── 歌曲标题 ──────────────────────────────────
            Text(song.title, style = MaterialTheme.typography.titleMedium)

            // ── 艺术家 · 专辑 ─────────────────────────────
            val artistAlbum = song.artist + " · " + song.album.let { if (it.isBlank()) "专辑未提供" else it }
            // Only the album falls back to a placeholder when blank. The artist is shown as it is,
            // even if empty.
            Text(artistAlbum)

            // ── 来源 · 版本 · 时长 ────────────────────────
            val sourceName = state.value.sources.find { it.id == song.sourceId }?.name ?: "歌源"
            val version = song.version.let { if (it.isBlank()) "版本未核验" else it }
            // Minutes and zero-padded seconds, so 185 seconds gives " · 3:05". Zero or negative
            // durations add nothing, which avoids a trailing separator.
            val duration = if (song.durationSeconds > 0) {
                " · ${song.durationSeconds / 60}:${(song.durationSeconds % 60).toString().padStart(2, '0')}"
            } else ""
            // The source name falls back to a generic label when no source in the current state
            // matches song.sourceId.
            Text(
                sourceName + " · " + version + duration,
                style = MaterialTheme.typography.bodySmall
            )

            // ── 错误信息 ──────────────────────────────────
            val error = errors.value[key]
            // Shown only while the errors map holds an entry under this card's key.
            if (error != null) {
                Text(
                    error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // ── 操作按钮行 ────────────────────────────────
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A new inner instance is built on each recomposition and given the FlowRowScope.
                // The buttons then wrap as FlowRow children.
                ComposableLambda().invoke(this)
            }
        }
    }

    // === 按钮内容 ===
    private inner class ComposableLambda {
        /**
         * The preview button toggles. If previewId equals key, a click stops the preview;
         * otherwise it starts one for this song.
         */
        @Composable
        operator fun invoke(scope: FlowRowScope) {
            // ── 试听 ──────────────────────────────────────────
            TextButton(
                onClick = { if (feature.previewId == key) feature.stopPreview() else feature.startPreview(song) },
                enabled = !busy || feature.previewId == key
            ) {
                Text(if (feature.previewId == key) "停止试听" else "试听")
            }

            // ── 加入歌单 ──────────────────────────────────────
            TextButton(
                onClick = { feature.stopPreview(); playlistId.value = null; pending.value = song },
                enabled = !busy
            ) {
                // The click stops any preview, clears playlistId so no playlist is preselected,
                // and then publishes the song through pending.
                Text("加入歌单")
            }

            // ── 切换版本 ──────────────────────────────────────
            TextButton(
                onClick = { feature.stopPreview(); alternate.value = song },
                enabled = !busy
            ) {
                // The click stops any preview before storing the song in alternate for the version
                // switch.
                Text("切换版本")
            }
        }
    }
}
