/*
 * A stateless function object that returns a track's artist as a nullable string.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.Track

internal object TrackArtistGetter : (Track) -> String? {
    override fun invoke(track: Track): String? = track.artist
}
