/*
 * Copies each audio effect preset the platform emits into the shared player state while the flow
 * stays open.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState

import com.velvonor.player.model.PlayerState
import com.velvonor.player.platform.PlatformServices

internal suspend fun kotlinx.coroutines.CoroutineScope.collectAudioEffectPreset(
    services: PlatformServices,
    player: MutableState<PlayerState>,
) {
    // A null emission keeps the last known preset.
    services.currentAudioEffectPreset.collect { preset ->
        player.value = player.value.copy(audioEffectPreset = preset ?: player.value.audioEffectPreset)
    }
}
