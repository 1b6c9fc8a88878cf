/*
 * Merges platform progress updates into the player state, reading the current position in
 * milliseconds from the services on each update.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState

import com.velvonor.player.model.PlayerState
import com.velvonor.player.platform.PlatformServices

internal suspend fun kotlinx.coroutines.CoroutineScope.collectPlaybackProgress(
    services: PlatformServices,
    player: MutableState<PlayerState>,
) {
    // A null progress value keeps the previous one.
    services.playbackProgress.collect { progress ->
        player.value = player.value.copy(progress = progress ?: player.value.progress, positionMs = services.playbackPositionMs)
    }
}
