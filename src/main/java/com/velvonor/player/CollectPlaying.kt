/*
 * Forwards each playing flag from the platform to the playback store while the flow stays open.
 */
package com.velvonor.player

import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackStateStore

internal suspend fun kotlinx.coroutines.CoroutineScope.collectPlaying(
    services: PlatformServices,
    playback: PlaybackStateStore,
) {
    services.isPlayingChanges.collect { playing -> playback.setPlaying(playing) }
}
