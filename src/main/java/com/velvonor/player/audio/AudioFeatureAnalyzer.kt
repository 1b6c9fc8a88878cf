/*
 * Estimates tempo and an intensity score from interleaved 16-bit little-endian PCM. analyzePcm
 * downmixes to a mono signal near 12 kHz, measures RMS energy per short window, and derives
 * intensity from mean and peak energy. Tempo comes from autocorrelating rises in that energy and
 * picking the strongest beat period, which is halved when the faster tempo is nearly as strong.
 */
package com.velvonor.player.audio

import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

object AudioFeatureAnalyzer {
    /** Returns the estimated tempo in BPM (0 if unknown) and an intensity score for 16-bit PCM. */
    fun analyzePcm(
        bytes: ByteArray,
        sampleRate: Int = 48_000,
        channels: Int = 2
    ): Pair<Int, Int> {
        require(sampleRate in 1_000..384_000 && channels in 1..8)
        val frameCount = bytes.size / (2 * channels)
        // Less than two seconds of audio yields 0 to 0.
        if (frameCount < sampleRate * 2) return 0 to 0

        // Downmix to mono at roughly 12 kHz.
        val envelopeStep = (sampleRate / 12_000).coerceAtLeast(1)
        // At 48 kHz the step is 4 and the envelope rate 12000, while below 12 kHz the step stays 1
        // and the envelope keeps every frame.
        val envelopeRate = sampleRate / envelopeStep
        val envelopeLength = frameCount / envelopeStep
        val envelope = FloatArray(envelopeLength)
        for (index in 0 until envelopeLength) {
            val sampleIndex = index * envelopeStep
            if (sampleIndex >= frameCount) break
            var total = 0f
            val byteIndex = sampleIndex * channels * 2
            repeat(channels) { channel ->
                val offset = byteIndex + channel * 2
                // Low byte then high byte, and toShort restores the sign before scaling to roughly
                // -1..1.
                val sample = (bytes[offset].toInt() and 0xFF) or (bytes[offset + 1].toInt() shl 8)
                total += sample.toShort() / 32_768f
            }
            envelope[index] = total / channels
        }

        // RMS energy over 20 ms windows with a 10 ms hop.
        val windowSize = (envelopeRate * 0.02).roundToInt().coerceAtLeast(16)
        val hopSize = (envelopeRate * 0.01).roundToInt().coerceAtLeast(8)
        // At an envelope rate of 12000 the window is 240 samples, the hop is 120, and the frame
        // rate is 100 energy frames per second.
        val frameRate = envelopeRate / hopSize.toFloat()
        val energyFrames = (envelope.size - windowSize) / hopSize
        if (energyFrames < 100) return 0 to 0

        val energy = FloatArray(energyFrames)
        var energyTotal = 0.0
        var peak = 0f
        for (frame in 0 until energyFrames) {
            var squared = 0.0
            val offset = frame * hopSize
            repeat(windowSize) { index ->
                val sample = envelope[offset + index]
                squared += sample * sample
            }
            val value = sqrt(squared / windowSize).toFloat()
            energy[frame] = value
            energyTotal += value
            if (value > peak) peak = value
        }
        // Example: a mean RMS of 0.2 and a peak of 0.5 give 36 + 20 = 56, which is then clamped to
        // 10..99.
        val intensity = ((energyTotal / energyFrames).toFloat() * 180f + peak * 40f)
            .roundToInt()
            .coerceIn(10, 99)

        // Autocorrelate positive energy changes over lags covering 55..205 BPM.
        val onset = FloatArray(energyFrames)
        for (index in 1 until energyFrames) {
            val increase = energy[index] - energy[index - 1]
            if (increase > 0f) onset[index] = increase
        }
        val minimumLag = (frameRate * 60f / 205f).roundToInt().coerceAtLeast(2)
        // At 100 frames per second the lags run 29..109, and the cap at half the frames keeps
        // every lag comparing at least half the signal.
        val maximumLag = (frameRate * 60f / 55f).roundToInt().coerceAtMost(onset.size / 2)
        val autocorrelation = FloatArray(maximumLag + 1)
        var strongestLag = 0
        var strongestValue = -1f
        for (lag in minimumLag..maximumLag) {
            var value = 0f
            val checks = onset.size - lag
            repeat(checks) { index -> value += onset[index] * onset[index + lag] }
            // Dividing by the number of pairs stops shorter lags from winning merely by summing
            // more products.
            autocorrelation[lag] = value / checks
            if (autocorrelation[lag] > strongestValue) {
                strongestValue = autocorrelation[lag]
                strongestLag = lag
            }
        }
        if (strongestLag <= 0 || strongestValue <= 1e-8f) return 0 to intensity
        // Prefer the doubled tempo when it is nearly as strong and falls in a common range.
        val halfLag = strongestLag / 2
        // Example: a winning lag of 100 (60 BPM) gives halfLag 50, which replaces it if its score
        // is at least 72% of the winner's and 50 maps to 120 BPM, inside 85..165.
        if (halfLag >= minimumLag && autocorrelation[halfLag] >= strongestValue * 0.72f) {
            val bpm = (frameRate * 60f / halfLag).roundToInt()
            if (bpm in 85..165) strongestLag = halfLag
        }
        val bpm = (frameRate * 60f / strongestLag).roundToInt().coerceIn(55, 210)
        return bpm to intensity
    }
}
