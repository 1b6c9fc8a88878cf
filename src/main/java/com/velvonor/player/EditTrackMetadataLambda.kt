/*
 * Writes a track's new title, artist and album through the platform services, then reloads the
 * music features.
 */
package com.velvonor.player

import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.ui.MusicFeatureController

@Suppress("FunctionNaming")
internal suspend fun editTrackMetadataAndReload(
    services: PlatformServices,
    track: Track,
    title: String,
    artist: String,
    album: String,
    features: MusicFeatureController,
) {
    services.editTrackMetadata(track, title, artist, album)
    // Runs only after the edit returns, so a failing edit skips the reload.
    features.onReload()
}
