/*
 * Adapts a two-argument key function into a per-index key by looking up each index's item.
 */
package com.velvonor.player.ui

internal class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
