/*
 * Click handler that plays a track by passing it, with the controller's library, to onPlay.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

private class PlayTrackClick(
    private val feature: MusicFeatureController,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        feature.onPlay.invoke(track, feature.library)
    }
}
