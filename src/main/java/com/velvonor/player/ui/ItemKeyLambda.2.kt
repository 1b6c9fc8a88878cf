/*
 * Same adaptation for keys: the index selects the list item passed to key.
 */
package com.velvonor.player.ui

internal class ItemKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int) = key.invoke(items[p1])
}
