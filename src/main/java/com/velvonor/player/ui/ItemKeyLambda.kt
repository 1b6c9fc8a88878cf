/*
 * Turns a per-item key function into one that looks up the item by its list index.
 */
package com.velvonor.player.ui

private class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
