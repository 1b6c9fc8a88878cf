/*
 * Content-type lambda for lazy lists that reports "song" for every index within the list.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.SongRequest

internal class IndexedContentType(
    private val items: List<SongRequest>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val request = items[index]
        return "song"
    }
}
