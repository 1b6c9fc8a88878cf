/*
 * Feeds each emitted calibration status into the shared Compose player state, so it always holds
 * the latest value.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState

import com.velvonor.player.model.CalibrationStatus
import com.velvonor.player.model.PlayerState

import kotlinx.coroutines.flow.FlowCollector

internal class CalibrationStatusCollector(
    private val player: MutableState<PlayerState>,
) : FlowCollector<CalibrationStatus> {
    override suspend fun emit(value: CalibrationStatus) {
        // Copying keeps the other fields and assigns a new state object, which Compose observers
        // notice.
        player.value = player.value.copy(calibrationStatus = value)
    }
}
