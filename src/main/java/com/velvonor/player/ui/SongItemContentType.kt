/*
 * Adapts a per-song content-type function to the index-based form that lazy lists take.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.SourceSong

class SongItemContentType(
    private val contentType: (SourceSong) -> Any?,
    private val items: List<SourceSong>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
