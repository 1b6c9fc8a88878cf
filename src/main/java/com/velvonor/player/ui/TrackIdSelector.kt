/*
 * Selector returning a track's id, the same key TrackSelectionToggle stores.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

internal object TrackIdSelector {
    fun get(track: Track): String = track.id
}
