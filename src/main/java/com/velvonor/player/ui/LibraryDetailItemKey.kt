/*
 * Turns a lazy-list index into an item key by passing the index and its track to key.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

private class LibraryDetailItemKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(index, items[index])
}
