/*
 * Derives a lazy-list key for an index from that list entry.
 */
package com.velvonor.player.ui

private class AssistantItemKey(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
