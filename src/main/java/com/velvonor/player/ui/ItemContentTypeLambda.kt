/*
 * Turns a per-item content-type function into one that looks up the item by its list index.
 */
package com.velvonor.player.ui

private class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
