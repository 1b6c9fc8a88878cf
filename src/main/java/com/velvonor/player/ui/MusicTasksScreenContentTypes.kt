/*
 * Maps each list index to that item's content type, via contentType.
 */
package com.velvonor.player.ui

class MusicTasksScreenContentTypes(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
