/*
 * Maps a list index to its item, then to that item's key.
 */
package com.velvonor.player.ui

class AudioRelinkItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
