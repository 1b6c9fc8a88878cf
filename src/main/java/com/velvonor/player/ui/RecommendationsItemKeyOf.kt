/*
 * Maps a list index to a key computed from that item.
 */
package com.velvonor.player.ui

class RecommendationsItemKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(context: Int): Any {
        return key(items[context])
    }
}
