/*
 * Groups tracks lazily by artist for Grouping operations such as eachCount. Tracks with a null
 * artist all share the null key.
 */
package com.velvonor.player.features

import com.velvonor.player.model.Track
import kotlin.collections.Grouping

class TracksByArtist(private val source: Iterable<Track>) : Grouping<Track, String?> {
    override fun sourceIterator(): Iterator<Track> = source.iterator()

    override fun keyOf(element: Track): String? = element.artist
}
