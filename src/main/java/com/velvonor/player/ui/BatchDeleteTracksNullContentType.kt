/*
 * A content-type function that returns null for every track.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

object BatchDeleteTracksNullContentType : ((Track) -> Nothing?) {
    override fun invoke(track: Track): Nothing? = null
}
