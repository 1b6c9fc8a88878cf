/*
 * Lazy-list key function that passes each index and its item to the supplied key.
 */
package com.velvonor.player.ui

class TrackListKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
