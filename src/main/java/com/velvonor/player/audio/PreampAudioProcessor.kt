/*
 * Media3 audio processor that applies preamp gain, vocal suppression and presets to 16-bit PCM by
 * delegating to PcmGainProcessor. The setters write volatile targets, and queueInput reads them
 * for each buffer. onFlush rebuilds the PcmGainProcessor for the current format and targets, which
 * clears its filter and ramp state. Each input buffer is copied into a reusable scratch array,
 * processed in place, then copied to the output buffer.
 */
package com.velvonor.player.audio

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import com.velvonor.player.model.AudioEffectPreset
import java.nio.ByteBuffer
import kotlin.math.pow

class PreampAudioProcessor : BaseAudioProcessor() {
    @Volatile private var targetGain = 1.0
    @Volatile private var targetVocalSuppression = 0.0
    @Volatile private var targetPreset = AudioEffectPreset.Off
    private var processor = PcmGainProcessor()
    private var scratch = ByteArray(0)

    fun setGainDb(db: Float) {
        // The dB value is clamped to -60..18 and converted to linear gain. +6 dB gives about
        // 1.995, and 18 dB gives about 7.94, under PcmGainProcessor's 8.0 limit.
        targetGain = 10.0.pow(db.toDouble().coerceIn(-60.0, 18.0) / 20.0)
    }

    fun setVocalSuppression(enabled: Boolean) {
        targetVocalSuppression = if (enabled) 1.0 else 0.0
    }

    fun setPreset(preset: AudioEffectPreset) {
        targetPreset = preset
        if (preset == AudioEffectPreset.Karaoke) {
            targetVocalSuppression = 1.0
        } else if (targetVocalSuppression >= 1.0) {
            targetVocalSuppression = 0.0
        }
        processor.setPreset(preset)
    }

    @Throws(AudioProcessor.UnhandledAudioFormatException::class)
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Any encoding other than 16-bit PCM is rejected by throwing.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        return inputAudioFormat
    }

    override fun onFlush() {
        processor = PcmGainProcessor(
            targetGain,
            inputAudioFormat.sampleRate,
            inputAudioFormat.channelCount,
            targetVocalSuppression,
            targetPreset,
        )
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val count = inputBuffer.remaining()
        // Scratch only grows, so later buffers reuse the largest allocation.
        if (scratch.size < count) scratch = ByteArray(count)
        inputBuffer.get(scratch, 0, count)
        processor.process(scratch, count, targetGain, targetVocalSuppression, targetPreset)
        val output = replaceOutputBuffer(count)
        // flip makes the bytes just written readable as output.
        output.put(scratch, 0, count).flip()
    }
}
