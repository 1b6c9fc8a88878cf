/*
 * Adapts a per-playlist key function to an index-based key lookup over items.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Playlist

class PlaylistItemKey(
    private val key: (Playlist) -> Any,
    private val items: List<Playlist>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
