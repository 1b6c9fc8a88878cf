/*
 * Binds one track into a no-argument callback that passes it to feature.favorite.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

internal class FavoriteTrackAction(
    private val feature: MusicFeatureController,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        feature.favorite(track)
    }
}
