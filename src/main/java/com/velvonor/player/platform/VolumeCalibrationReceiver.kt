/*
 * On each broadcast, compares the current music-stream volume with the calibration base volume and
 * publishes the ratio, in decibels, as a CalibrationStatus.
 */
package com.velvonor.player.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import com.velvonor.player.model.CalibrationStatus
import kotlin.math.log10

internal class VolumeCalibrationReceiver(
    private val audioManager: AudioManager,
    private val services: AndroidPlatformServices,
    private val trackId: String,
    private val maxVol: Int,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        val outputGain = (currentVol / services.calibrationBaseVol)
        // For example, current 6 and base 12 give 20·log10(0.5) ≈ -6 dB; results are clamped to
        // ±18 dB, and a ratio that is not positive gives -18 dB.
        val gainDb = if (outputGain > 0f) (20.0 * log10(outputGain.toDouble())).toFloat().coerceIn(-18f, 18f) else -18f
        // This replaces the shared status on every broadcast; currentVolume is truncated back to
        // an Int.
        services._calibrationStatus.value = CalibrationStatus(
            isActive = true,
            trackId = trackId,
            baseVolume = services.calibrationBaseVol,
            currentVolume = currentVol.toInt(),
            maxVolume = maxVol,
            deltaDb = gainDb,
        )
    }
}
