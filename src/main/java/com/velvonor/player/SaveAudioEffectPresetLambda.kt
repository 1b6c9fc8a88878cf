/*
 * Hands an audio effect preset to the platform services for saving, letting any exception reach
 * the caller.
 */
package com.velvonor.player

import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.platform.PlatformServices

@Suppress("FunctionNaming")
internal suspend fun persistAudioEffectPreset(
    services: PlatformServices,
    preset: AudioEffectPreset,
) {
    services.saveAudioEffectPreset(preset)
}
