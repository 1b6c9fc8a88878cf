/*
 * Changes interleaved 16-bit little-endian PCM in place: a smoothed gain, optional centre-vocal
 * reduction and one preset filter. Filter states, the gain ramp and the delay line all persist
 * across process calls, so one instance must see a continuous stream, and a new instance starts
 * from silence. When the target gain changes, the gain ramps linearly over TRANSITION_SECONDS
 * instead of jumping. Only stereo passes through the vocal and preset stages; any other channel
 * count gets gain alone. Every output sample goes through applySample's soft clip.
 */
package com.velvonor.player.audio

import com.velvonor.player.model.AudioEffectPreset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.tanh

class PcmGainProcessor(
    initialGain: Double = 1.0,
    private val sampleRate: Int = 48_000,
    private val channels: Int = 2,
    initialVocalSuppression: Double = 0.0,
    initialPreset: AudioEffectPreset = AudioEffectPreset.Off,
) {
    /**
     * One-pole low-pass coefficient of about 2πf/fs. At 48 kHz, 160 Hz gives about 0.0209. The
     * clamp bounds it for unusual sample rates.
     */
    private val lowPassAlpha = ((2.0 * PI * 160.0) / sampleRate.toDouble()).coerceIn(0.001, 0.2)
    private val bassAlpha = ((2.0 * PI * 180.0) / sampleRate.toDouble()).coerceIn(0.001, 0.2)
    private val midLowAlpha = ((2.0 * PI * 600.0) / sampleRate.toDouble()).coerceIn(0.001, 0.2)
    private val midHighAlpha = ((2.0 * PI * 3200.0) / sampleRate.toDouble()).coerceIn(0.001, 0.5)
    private val trebleLowAlpha = ((2.0 * PI * 4500.0) / sampleRate.toDouble()).coerceIn(0.001, 0.6)
    /**
     * A 12 ms delay line, which is 576 samples at 48 kHz.
     */
    private val surroundDelaySize = (sampleRate * 0.012).toInt().coerceAtLeast(1)
    private val surroundDelayBuffer = DoubleArray(surroundDelaySize)
    private var surroundDelayIndex = 0
    /**
     * currentGain is the multiplier applied to the current frame. previousTarget is the gain the
     * ramp is heading toward.
     */
    private var currentGain = initialGain
    private var previousTarget = initialGain
    private var currentVocalSuppression = initialVocalSuppression.coerceIn(0.0, 1.0)
    private var currentPreset = initialPreset
    /**
     * remaining counts the frames left in the ramp, and step is the per-frame increment.
     */
    private var remaining = 0
    private var step = 0.0
    private var lowPassState = 0.0
    private var bassStateL = 0.0
    private var bassStateR = 0.0
    private var midLowStateL = 0.0
    private var midLowStateR = 0.0
    private var midHighStateL = 0.0
    private var midHighStateR = 0.0
    private var trebleLowStateL = 0.0
    private var trebleLowStateR = 0.0

    /**
     * Karaoke forces full suppression. Any other preset clears a suppression that sits at 1.0,
     * whatever set it.
     */
    fun setPreset(preset: AudioEffectPreset) {
        currentPreset = preset
        if (preset == AudioEffectPreset.Karaoke) {
            currentVocalSuppression = 1.0
        } else if (currentVocalSuppression >= 1.0) {
            currentVocalSuppression = 0.0
        }
    }

    fun process(
        bytes: ByteArray,
        count: Int,
        targetGain: Double,
        vocalSuppression: Double = currentVocalSuppression,
        preset: AudioEffectPreset = currentPreset,
    ) {
        // NaN or infinite targets become 0, which is silence. Finite targets are clamped to 0..8.
        val target = targetGain.takeIf { it.isFinite() }?.coerceIn(0.0, 8.0) ?: 0.0
        // Karaoke overrides the caller's suppression value.
        currentVocalSuppression =
            if (preset == AudioEffectPreset.Karaoke) 1.0 else vocalSuppression.coerceIn(0.0, 1.0)
        currentPreset = preset

        // The ramp restarts only when the target changes. At 48 kHz it lasts 9216 frames, so going
        // from 1.0 to 2.0 adds about 0.000109 per frame.
        if (target != previousTarget) {
            remaining = (sampleRate * TRANSITION_SECONDS).toInt().coerceAtLeast(1)
            step = (target - currentGain) / remaining
            previousTarget = target
        }
        // Any bytes after the last whole frame are left untouched.
        val frames = count / (channels * 2)
        val isStereo = channels == 2
        for (frame in 0 until frames) {
            if (remaining > 0) {
                currentGain += step
                // The last ramp frame snaps to the exact target, which removes rounding drift from
                // the repeated additions.
                if (--remaining == 0) {
                    currentGain = previousTarget
                }
            }
            if (isStereo) {
                // Rebuilds a signed sample from the masked low byte and the sign-carrying high
                // byte.
                val left = ((bytes[frame * 4].toInt() and 0xff) or (bytes[frame * 4 + 1].toInt() shl 8)).toShort()
                val right = ((bytes[frame * 4 + 2].toInt() and 0xff) or (bytes[frame * 4 + 3].toInt() shl 8)).toShort()
                var leftValue = left / 32768.0
                var rightValue = right / 32768.0
                val vocal = currentVocalSuppression
                // Mono minus its 160 Hz low-pass is the centre content above that frequency.
                // Subtracting it from both channels cuts centre vocals but leaves bass and side
                // content.
                if (vocal > 0.0) {
                    val mono = (leftValue + rightValue) * 0.5
                    lowPassState += lowPassAlpha * (mono - lowPassState)
                    val centerVocal = mono - lowPassState
                    leftValue -= vocal * centerVocal
                    rightValue -= vocal * centerVocal
                }
                // Apply preset DSP
                when (currentPreset) {
                    // Adds 0.7 times the content below about 180 Hz to each channel.
                    AudioEffectPreset.BassBoost -> {
                        bassStateL += bassAlpha * (leftValue - bassStateL)
                        val lp = bassStateL
                        bassStateR += bassAlpha * (rightValue - bassStateR)
                        leftValue += lp * 0.7
                        rightValue += bassStateR * 0.7
                    }
                    // mh - ml is roughly the band from 600 Hz to 3200 Hz, boosted by 0.65.
                    AudioEffectPreset.Vocal -> {
                        midLowStateL += midLowAlpha * (leftValue - midLowStateL)
                        val ml = midLowStateL
                        midLowStateR += midLowAlpha * (rightValue - midLowStateR)
                        val mr = midLowStateR
                        midHighStateL += midHighAlpha * (leftValue - midHighStateL)
                        val mh = midHighStateL
                        midHighStateR += midHighAlpha * (rightValue - midHighStateR)
                        val mhr = midHighStateR
                        leftValue += (mh - ml) * 0.65
                        rightValue += (mhr - mr) * 0.65
                    }
                    // Pop shares filter state with BassBoost and Vocal, so switching between them
                    // carries that state over.
                    AudioEffectPreset.Pop -> {
                        bassStateL += bassAlpha * (leftValue - bassStateL)
                        val lp = bassStateL
                        bassStateR += bassAlpha * (rightValue - bassStateR)
                        val rp = bassStateR
                        midLowStateL += midLowAlpha * (leftValue - midLowStateL)
                        val ml = midLowStateL
                        midLowStateR += midLowAlpha * (rightValue - midLowStateR)
                        val mr = midLowStateR
                        midHighStateL += midHighAlpha * (leftValue - midHighStateL)
                        val mh = midHighStateL
                        midHighStateR += midHighAlpha * (rightValue - midHighStateR)
                        val mhr = midHighStateR
                        leftValue += lp * 0.35 + (mh - ml) * 0.30
                        rightValue += rp * 0.35 + (mhr - mr) * 0.30
                    }
                    // leftValue - tl is the content above about 4.5 kHz. Rock adds it together
                    // with the bass boost.
                    AudioEffectPreset.Rock -> {
                        bassStateL += bassAlpha * (leftValue - bassStateL)
                        val lp = bassStateL
                        bassStateR += bassAlpha * (rightValue - bassStateR)
                        val rp = bassStateR
                        trebleLowStateL += trebleLowAlpha * (leftValue - trebleLowStateL)
                        val tl = trebleLowStateL
                        trebleLowStateR += trebleLowAlpha * (rightValue - trebleLowStateR)
                        val tr = trebleLowStateR
                        leftValue += lp * 0.55 + (leftValue - tl) * 0.45
                        rightValue += rp * 0.55 + (rightValue - tr) * 0.45
                    }
                    // Keeps the mid signal as it is and widens the side signal by 1.35. It also
                    // mixes in the side from 12 ms earlier, which decorrelates the two channels.
                    AudioEffectPreset.Surround -> {
                        val mid = (leftValue + rightValue) * 0.5
                        val side = (leftValue - rightValue) * 0.5
                        val delayed = surroundDelayBuffer[surroundDelayIndex]
                        surroundDelayBuffer[surroundDelayIndex] = side
                        surroundDelayIndex = (surroundDelayIndex + 1) % surroundDelaySize
                        val decorrelated = side * 1.35 + delayed * 0.2
                        leftValue = mid + decorrelated
                        rightValue = mid - decorrelated
                    }
                    // Karaoke needs no preset stage, because the vocal step above already handles
                    // it.
                    AudioEffectPreset.Off, AudioEffectPreset.Karaoke -> {}
                }
                applySample(bytes, frame * 4, leftValue * currentGain)
                applySample(bytes, frame * 4 + 2, rightValue * currentGain)
            } else {
                repeat(channels) { channel ->
                    val offset = (frame * channels + channel) * 2
                    val sample = ((bytes[offset].toInt() and 0xff) or (bytes[offset + 1].toInt() shl 8)).toShort()
                    applySample(bytes, offset, (sample / 32768.0) * currentGain)
                }
            }
        }
    }

    /**
     * Passes values up to 0.98 unchanged and squeezes anything beyond into the last 0.02 with
     * tanh. For example, 1.5 becomes 0.98 + 0.02 × tanh(26), which is about 1.0, then 32768, and
     * is clamped to 32767.
     */
    private fun applySample(bytes: ByteArray, offset: Int, amplified: Double) {
        val softened = if (abs(amplified) <= 0.98) {
            amplified
        } else {
            val sign = if (amplified < 0.0) -1.0 else 1.0
            val magnitude = abs(amplified)
            sign * (0.98 + 0.02 * tanh((magnitude - 0.98) / 0.02))
        }
        // toInt truncates toward zero, and the clamp catches the value 32768 that the soft clip
        // can still reach.
        val value = (softened * 32768.0).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        bytes[offset] = value.toByte()
        bytes[offset + 1] = (value shr 8).toByte()
    }

    private companion object {
        const val TRANSITION_SECONDS = 0.192
    }
}
