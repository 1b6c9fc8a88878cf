/*
 * Draws one editable song row of a screenshot import draft: a checkbox tied to a shared selection
 * set, a status line, and title, artist and album fields. Each field edit copies the SongRequest
 * with one changed property and hands it to updateSong, which rebuilds the lists state so the row
 * recomposes with the new text. The status line is chosen from the song's own text and from the
 * controller's library.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvonor.player.model.ScreenshotPlaylistDraft
import com.velvonor.player.model.SongRequest

@Composable
fun SongRowContent(
    song: SongRequest,
    lists: MutableState<List<ScreenshotPlaylistDraft>>,
    listIndex: Int,
    songIndex: Int,
    key: Pair<Int, Int>,
    selected: MutableState<Set<Pair<Int, Int>>>,
    feature: MusicFeatureController
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Row {
            // The set is replaced rather than mutated, so assigning it triggers recomposition;
            // adding a key already present or removing an absent one leaves the contents
            // unchanged.
            Checkbox(
                checked = selected.value.contains(key),
                onCheckedChange = { checked ->
                    selected.value = if (checked) selected.value + key else selected.value - key
                }
            )
            Column(modifier = Modifier.weight(1f)) {
                // A title or artist that ends with a Unicode ellipsis or with three dots is
                // treated as truncated text.
                val hasEllipsis = listOf(song.title, song.artist).any {
                    it.endsWith("…") || it.endsWith("...")
                }
                // Counts only library tracks that have a sourceUri, comparing trimmed title and
                // artist without regard to case; album is not compared.
                val inLibrary = feature.library.any { track ->
                    track.sourceUri != null &&
                        track.title.trim().equals(song.title.trim(), ignoreCase = true) &&
                        track.artist.trim().equals(song.artist.trim(), ignoreCase = true)
                }
                // Truncation is checked first, so a truncated name shows the review status even
                // when it also matches a library track.
                val status = when {
                    hasEllipsis -> "名称待核对 · 请补充完整信息"
                    inLibrary -> "本地已有 · 优先复用"
                    else -> "需要查找音源并下载"
                }
                Text(
                    text = status,
                    style = MaterialTheme.typography.labelMedium
                )
                OutlinedTextField(
                    value = song.title,
                    onValueChange = { value ->
                        updateSong(lists, listIndex, songIndex, song.copy(title = value))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("歌名") },
                    singleLine = true
                )
            }
        }
        OutlinedTextField(
            value = song.artist,
            onValueChange = { value ->
                updateSong(lists, listIndex, songIndex, song.copy(artist = value))
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("歌手") },
            singleLine = true
        )
        OutlinedTextField(
            value = song.album,
            onValueChange = { value ->
                updateSong(lists, listIndex, songIndex, song.copy(album = value))
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("专辑") },
            singleLine = true
        )
    }
}

/** Replaces the song at [songIndex] in the playlist at [listIndex]. */
private fun updateSong(
    lists: MutableState<List<ScreenshotPlaylistDraft>>,
    listIndex: Int,
    songIndex: Int,
    song: SongRequest
) {
    // Builds a new list so that assigning lists.value notifies readers; an out-of-range listIndex
    // or songIndex matches nothing and leaves the contents as they were.
    lists.value = lists.value.mapIndexed { index, list ->
        if (index != listIndex) {
            list
        } else {
            list.copy(tracks = list.tracks.mapIndexed { i, item -> if (i == songIndex) song else item })
        }
    }
}
