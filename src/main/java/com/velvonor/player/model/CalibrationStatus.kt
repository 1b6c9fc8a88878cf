/*
 * Snapshot of volume calibration for one track; defaults describe an inactive state with a maximum
 * volume of 15.
 */
package com.velvonor.player.model

data class CalibrationStatus(
    val isActive: Boolean = false,
    val trackId: String? = null,
    val baseVolume: Int = 0,
    val currentVolume: Int = 0,
    val maxVolume: Int = 15,
    val deltaDb: Float = 0f,
)
