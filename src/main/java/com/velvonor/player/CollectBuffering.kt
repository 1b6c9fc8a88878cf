/*
 * Forwards every buffering flag from the platform to the playback store, suspending while the flow
 * stays open.
 */
package com.velvonor.player

import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackStateStore

internal suspend fun kotlinx.coroutines.CoroutineScope.collectBuffering(
    services: PlatformServices,
    playback: PlaybackStateStore,
) {
    services.isBufferingChanges().collect { buffering -> playback.setBuffering(buffering) }
}
