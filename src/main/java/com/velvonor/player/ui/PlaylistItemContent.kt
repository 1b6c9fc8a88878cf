/*
 * Renders one lazy-list playlist row as a text button that selects the playlist by writing its id
 * into shared state.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvonor.player.model.Playlist

@Composable
internal fun LazyItemScope.PlaylistItemContent(
    items: List<Playlist>,
    index: Int,
    playlistId: MutableState<String>,
) {
    // The index must be within items.
    val list = items[index]
    TextButton(onClick = { playlistId.value = list.id }) { PlaylistNameLabel(list) }
}
