/*
 * Runs the feature controller's reload from a suspending caller.
 */
package com.velvonor.player.ui

internal suspend fun reloadMusicFeature(feature: MusicFeatureController) {
    feature.onReload()
}
