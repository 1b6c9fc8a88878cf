/*
 * Enriches one track by passing it to updateTracks as a single-item list.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.Track

internal suspend fun AndroidPlatformServices.enrichTrackInBatch(track: Track) {
    updateTracks(listOf(track))
}
