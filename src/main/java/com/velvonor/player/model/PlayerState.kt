package com.velvonor.player.model

/**
 * What the player shows: the current track, play and buffer flags, position, play modes, volume
 * and gain, the audio effect, the calibration and the sleep timer. PlayerState() is a stopped
 * player with nothing loaded.
 */
data class PlayerState(
    val currentTrack: Track? = null,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val isPreparing: Boolean = false,
    val progress: Float = 0f,
    val positionMs: Long? = null,
    val shuffleEnabled: Boolean = false,
    val repeatMode: RepeatMode = RepeatMode.Off,
    val volume: Float = 1f,
    val autoLoudness: Boolean = false,
    val trackGain: Float = 0f,
    val gainCalibrated: Boolean = false,
    val nativeMissing: Boolean = false,
    val audioEffectPreset: AudioEffectPreset = AudioEffectPreset.Off,
    val calibrationStatus: CalibrationStatus = CalibrationStatus(),
    val sleepTimerOption: SleepTimerOption = SleepTimerOption.Off,
    val sleepTimerRemainingSeconds: Int? = null,
)
