/*
 * Orders playlists by ascending id using compareValues, which puts any null id first.
 */
package com.velvonor.player.features

import com.velvonor.player.model.Playlist
import kotlin.comparisons.compareValues

class PlaylistIdAscending : Comparator<Playlist> {
    override fun compare(a: Playlist, b: Playlist): Int = compareValues(a.id, b.id)
}
