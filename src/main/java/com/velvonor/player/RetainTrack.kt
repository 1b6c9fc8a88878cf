/*
 * Asks the platform's music assistant to retain the track by its id, and does nothing when no
 * assistant is present.
 */
package com.velvonor.player

import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices

internal suspend fun retainTrack(
    services: PlatformServices,
    track: Track,
) {
    services.musicAssistant?.retain(track.id)
}
