/*
 * Adapts a per-item content-type function to index lookups into a list.
 */
package com.velvonor.player.ui

private class AssistantItemContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
