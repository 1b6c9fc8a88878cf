/*
 * Turns a per-track content-type function into an index lookup over the given track list.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

class BatchDeleteTracksContentType(
    private val contentType: ((Track) -> Any?),
    private val items: List<Track>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
