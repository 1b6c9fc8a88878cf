/*
 * Binds a track to a no-argument handler that sends the track's id to onToggleTrackSelect.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

private class TrackListToggleSelectAction(

    private val onToggleTrackSelect: (String) -> Unit,

    private val track: Track,

) : () -> Unit {

    override fun invoke() {

        onToggleTrackSelect(track.id)

    }

}
