/*
 * Binds a chosen track and its full recommendation list into one callback for
 * feature.playRecommendation.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

internal class PlayRecommendationAction(
    private val feature: MusicFeatureController,
    private val track: Track,
    private val tracks: List<Track>,
) : () -> Unit {
    override fun invoke() {
        feature.playRecommendation(track, tracks)
    }
}
