/*
 * Binds a track and the filtered list it came from, so a no-argument click handler can report both
 * to onTrackSelected.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

private class TrackListSelectAction(

    private val onTrackSelected: (Track, List<Track>) -> Unit,

    private val track: Track,

    private val filteredTracks: List<Track>,

) : () -> Unit {

    override fun invoke() {

        onTrackSelected(track, filteredTracks)

    }

}
