/*
 * Adapts a per-playlist content-type function to the index-based form that lazy lists take.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Playlist

class PlaylistItemContentType(
    private val contentType: (Playlist) -> Any?,
    private val items: List<Playlist>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
