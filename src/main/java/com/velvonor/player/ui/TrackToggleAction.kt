/*
 * Binds a track into a no-argument callback that toggles its selection by id.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

internal class TrackToggleAction(
    val onToggleTrackSelect: (String) -> Unit,
    val track: Track
) : () -> Unit {
    override fun invoke() {
        onToggleTrackSelect(track.id)
    }
}
