/*
 * Maps a row index to a key by applying the key function to that track.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

class BatchDeleteTracksItemKey(
    private val key: ((Track) -> Any),
    private val items: List<Track>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
