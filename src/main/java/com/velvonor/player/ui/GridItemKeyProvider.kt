/*
 * Maps a grid index to a key by applying key to the pair in items.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

internal class GridItemKeyProvider(
    val key: (Pair<String, List<Track>>) -> Any,
    val items: List<Pair<String, List<Track>>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
