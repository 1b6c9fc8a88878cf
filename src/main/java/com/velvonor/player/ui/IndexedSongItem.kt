/*
 * Renders one song request of a playlist as a lazy-list row by wrapping SongRequestEntry in a
 * medium-shaped Surface.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.SongRequest

@Composable
internal fun LazyItemScope.IndexedSongItem(
    items: List<SongRequest>,
    listIndex: Int,
    index: Int,
    lists: MutableState<List<MusicPlaylist>>,
    selected: MutableState<Pair<Int, Int>?>,
    feature: MusicFeatureController,
) {
    // The index must lie inside items, or this lookup throws.
    val request = items[index]
    // Pairs the playlist index with the row index, e.g. row 3 of list 1 gives (1, 3), so equal row
    // numbers in different lists stay distinct.
    val songKey = listIndex to index
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = ResonanceColors.glassLight,
    ) {
        SongRequestEntry(
            request = request,
            lists = lists,
            li = listIndex,
            ri = index,
            selected = selected,
            songKey = songKey,
            feature = feature,
        )
    }
}
