/*
 * Collects calibration statuses into the player state until the flow ends; runCatching swallows
 * any exception, so this call returns without throwing.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState

import com.velvonor.player.model.PlayerState
import com.velvonor.player.platform.PlatformServices

suspend fun collectCalibrationStatus(
    services: PlatformServices,
    player: MutableState<PlayerState>,
) {
    runCatching {
        services.calibrationStatus.collect(CalibrationStatusCollector(player))
    }
}
