/*
 * Saves a playback mode preference by passing its shuffle flag and repeat mode to the platform
 * services.
 */
package com.velvonor.player

import com.velvonor.player.model.PlaybackModePreference
import com.velvonor.player.platform.PlatformServices

internal suspend fun writePlaybackMode(
    services: PlatformServices,
    preference: PlaybackModePreference,
) = services.savePlaybackMode(preference.shuffleEnabled, preference.repeatMode)
