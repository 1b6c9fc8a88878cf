/*
 * Runs the cover match for a track, then reloads the feature once it returns.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices

suspend fun MusicAssistantServices.coverMatchAndReload(track: Track, feature: MusicFeatureController) {
    matchCover(track, true)
    feature.onReload()
}
