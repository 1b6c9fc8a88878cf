/*
 * Renders one song row in a lazy list. It looks up the song by index, builds a key that joins
 * source and song ids, and wraps the row content in a medium-shaped, glassLight-colored surface.
 * All shared state and flags are passed on unchanged.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.SourceSong

@Composable
internal fun LazyItemScope.SongItemContent(
    items: List<SourceSong>,
    index: Int,
    state: State<PlayerViewModel.UiState>,
    errors: MutableState<Map<String, String>>,
    feature: MusicFeatureController,
    busy: Boolean,
    alternate: MutableState<SourceSong?>,
    playlistId: MutableState<String>,
    pending: MutableState<SourceSong?>,
) {
    val song = items[index]
    // This uses the same "sourceId:id" format as ImportSongTask's error-map keys, so the row can
    // find its own error.
    val key = "${song.sourceId}:${song.id}"
    Surface(shape = MaterialTheme.shapes.medium, color = ResonanceColors.glassLight) {
        SongRowContent(song, key, state, errors, feature, busy, alternate, playlistId, pending)
    }
}
