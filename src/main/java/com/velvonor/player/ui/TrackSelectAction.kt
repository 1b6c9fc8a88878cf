/*
 * Binds a track and its playable list into a no-argument callback that calls onTrackSelected with
 * both.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

internal class TrackSelectAction(
    val onTrackSelected: (Track, List<Track>) -> Unit,
    val track: Track,
    val playable: List<Track>
) : () -> Unit {
    override fun invoke() {
        onTrackSelected(
            track,
            playable
        )
    }
}
