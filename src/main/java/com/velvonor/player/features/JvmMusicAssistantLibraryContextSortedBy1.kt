/*
 * Orders tracks by ascending id, and compareValues puts any null id first.
 */
package com.velvonor.player.features

import com.velvonor.player.model.Track
import kotlin.comparisons.compareValues

class TrackIdAscending : Comparator<Track> {
    override fun compare(a: Track, b: Track): Int = compareValues(a.id, b.id)
}
