/*
 * Adapts a per-song key function to an index-based key lookup over items.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.SourceSong

class SongItemKey(
    private val key: (SourceSong) -> Any,
    private val items: List<SourceSong>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
