/*
 * Maps each list index to that item's key, via key.
 */
package com.velvonor.player.ui

class MusicTasksScreenKeys(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
