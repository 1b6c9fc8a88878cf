/*
 * Maps a list index to its item's content type; indexes outside items throw.
 */
package com.velvonor.player.ui

class RecommendationsItemTypeOf(
    private val contentType: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(context: Int): Any {
        return contentType(items[context])
    }
}
