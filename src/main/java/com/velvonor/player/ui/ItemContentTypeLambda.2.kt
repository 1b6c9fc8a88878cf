/*
 * Turns an item-based content-type function into an index-based one by looking the item up in the
 * list.
 */
package com.velvonor.player.ui

internal class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int) = contentType.invoke(items[p1])
}
