/*
 * Turns a per-pair content type function into an index lookup over items for lazy grid callbacks.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

internal class GridItemContentTypeProvider(
    val contentType: (Pair<String, List<Track>>) -> Any?,
    val items: List<Pair<String, List<Track>>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
