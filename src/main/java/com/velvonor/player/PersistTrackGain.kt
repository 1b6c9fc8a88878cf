/*
 * Saves a track's gain through the platform services, and saves nothing when the track id is null.
 */
package com.velvonor.player

import com.velvonor.player.platform.PlatformServices

internal suspend fun persistTrackGain(trackId: String?, services: PlatformServices, gain: Float) {
    trackId?.let { services.saveTrackGain(it, gain) }
}
