/*
 * Saves the automatic loudness switch through the platform services, then asks the playback store
 * to refresh audio for the current active playlist id.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackStateStore

internal suspend fun applyAutoLoudness(
    services: PlatformServices,
    enabled: Boolean,
    playback: PlaybackStateStore,
    activePlaylistId: MutableState<String>,
) {
    services.setAutoLoudnessEnabled(enabled)
    playback.refreshAudio(activePlaylistId.value)
}
