/*
 * Saves the new auto-loudness setting through the platform services, then has playback reapply
 * audio for the active playlist id.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackStateStore

internal suspend fun applyAutoLoudness(services: PlatformServices, next: Boolean, playback: PlaybackStateStore, activePlaylistId: MutableState<String?>) {
    services.setAutoLoudnessEnabled(next)
    playback.refreshAudio(activePlaylistId.value)
}
