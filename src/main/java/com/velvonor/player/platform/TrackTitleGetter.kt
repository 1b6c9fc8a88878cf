/*
 * A stateless function object that returns a track's title as a nullable string.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.Track

internal object TrackTitleGetter : (Track) -> String? {
    override fun invoke(track: Track): String? = track.title
}
