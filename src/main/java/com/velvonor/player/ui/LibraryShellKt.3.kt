/*
 * Shows the results of a library search as a lazy, scrollable list and draws a centered spinner
 * for the library's loading state. SearchResultList gets its hits from localSearchResults and
 * hands each one to SearchResultItem along with the whole hit list and the playback and playlist
 * callbacks. When a non-blank query has no hits, the list shows a single message row instead.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track

@Composable
internal fun SearchResultList(
    statsLabel: String,
    tracks: List<Track>,
    state: PlayerState,
    onToggle: (Track, List<Track>) -> Unit,
    playlists: List<Playlist>,
    onPlaylistToggle: (Track, String, Boolean) -> Unit,
    onAdd: (Track) -> Unit,
    onRemove: (Track) -> Unit,
    loading: Boolean = false,
    onlineIds: Set<String> = emptySet(),
    onSuggest: (String) -> Unit = {},
    contentPadding: PaddingValues,
    onDetail: ((Track) -> Unit)? = null,
) {
    // Whitespace is trimmed so that a blank query counts as empty, both for the empty-state check
    // and in the echoed message.
    val query = statsLabel.trim()
    // The untrimmed label goes to localSearchResults, and the hits are worked out again on every
    // recomposition.
    val hits = localSearchResults(statsLabel, tracks)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = contentPadding,
    ) {
        // The message needs both a non-blank query and no hits, so a blank query with no hits
        // leaves the list empty, because itemsIndexed adds no rows either.
        if (query.isNotEmpty() && hits.isEmpty()) {
            item {
                // Only vertical padding applies here, so the message lines up with the result rows
                // and the list's contentPadding.
                Column(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 36.dp)) {
                    Text("没有找到「$query」", color = ResonanceColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(6.dp))
                    Text("换个关键词试试，支持歌名、歌手、专辑及拼音首字母缩写。", color = ResonanceColors.dim, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        // The index is part of the key so repeated tracks in the results stay distinct.
        itemsIndexed(hits, key = { index, track -> "search-${track.id}-$index" }) { index, track ->
            SearchResultItem(index, track, hits, state, onlineIds, onToggle, playlists, onPlaylistToggle, onAdd, onRemove, loading, onSuggest, onDetail)
        }
    }
}

@Composable
private fun LibraryLoading() {
    // Fills the whole area and centers a 32 dp spinner in the primary color above a muted status
    // label.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(modifier = Modifier.size(32.dp), color = ResonanceColors.primary)
            Spacer(Modifier.height(14.dp))
            Text("正在整理音乐库…", color = ResonanceColors.muted, style = MaterialTheme.typography.titleSmall)
        }
    }
}
