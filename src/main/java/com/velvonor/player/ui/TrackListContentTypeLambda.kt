/*
 * Content-type function for a lazy list that gives null for every index.
 */
package com.velvonor.player.ui

class TrackListContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
