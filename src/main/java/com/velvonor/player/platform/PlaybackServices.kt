/*
 * Connects the player to a platform audio engine and its stored settings. Engine state flows out
 * through the flows, commands go in through plain functions, and suspend functions load and save
 * values. Most members have defaults (no-ops, nulls, empty flows or fixed values), so a platform
 * overrides only what it supports. Ten members have no default and must always be implemented: the
 * four change flows for active track, progress, end and playing, plus play, setPlaybackMode,
 * setPlaying, seekTo, setPlaybackSpeed and setVolume. restorePausedPlayback and resumePlayback are
 * built from those members and the snapshot loader.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.AllListeningStats
import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.CalibrationStatus
import com.velvonor.player.model.ListeningStatsSnapshot
import com.velvonor.player.model.PlaybackModePreference
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.RepeatMode
import com.velvonor.player.model.SleepTimerOption
import com.velvonor.player.model.SleepTimerState
import com.velvonor.player.model.Track
import com.velvonor.player.model.TrackListeningStats
import com.velvonor.player.playback.NativePlaybackState
import com.velvonor.player.playback.PlaybackResume
import com.velvonor.player.playback.PlaybackSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

/**
 * Platform audio engine + persistence bridge. Every member with a no-op or
 * empty default is optional.
 */
interface PlaybackServices {
    val activeTrackChanges: Flow<String?>
    val persistsNativePlaybackSnapshot: Boolean get() = false
    val playbackProgress: Flow<Float?>
    val playbackEnded: Flow<Unit>
    /**
     * Wraps each string from playbackErrors in a PlaybackIssue, so with both defaults left in
     * place no issue is ever emitted.
     */
    val playbackIssues: Flow<PlaybackIssue> get() = playbackErrors.map { PlaybackIssue(it) }
    val playbackErrors: Flow<String> get() = emptyFlow()
    val isPlayingChanges: Flow<Boolean>
    /**
     * These getters build a new MutableStateFlow on every read, so each reader gets its own flow
     * holding a fixed starting value; nothing written to one is seen by another.
     */
    val sleepTimer: StateFlow<SleepTimerState> get() = MutableStateFlow(SleepTimerState())
    val currentPlaybackState: NativePlaybackState? get() = null
    val playbackPositionMs: Long? get() = null
    val listeningStats: StateFlow<ListeningStatsSnapshot>? get() = null

    val isVocalSuppressionEnabled: StateFlow<Boolean?> get() = MutableStateFlow(false)
    val currentAudioEffectPreset: StateFlow<AudioEffectPreset?> get() = MutableStateFlow(AudioEffectPreset.Off)
    val allListeningStats: AllListeningStats get() = AllListeningStats()
    val calibrationStatus: StateFlow<CalibrationStatus> get() = MutableStateFlow(CalibrationStatus())

    /**
     * By default every issue counts as belonging to the current playback.
     */
    fun isCurrentPlaybackIssue(issue: PlaybackIssue): Boolean = true
    fun isBufferingChanges(): Flow<Boolean> = emptyFlow()
    /**
     * Reports whole player states while the caller waits. The default reports none; platforms
     * that feed the player through the flows above need nothing more.
     */
    suspend fun watchPlayerState(onChange: (PlayerState) -> Unit) {}
    fun getTrackListeningStats(trackId: String): TrackListeningStats? = null

    fun play(track: Track, queue: List<Track>, shuffle: Boolean, repeatMode: RepeatMode)
    fun updatePlaybackQueue(track: Track, queue: List<Track>) {}
    fun previewAudio(path: String) {}
    fun stopAudioPreview() {}
    fun setSleepTimer(option: SleepTimerOption) {}
    fun setPlaybackMode(shuffle: Boolean, repeatMode: RepeatMode)
    fun setPlaying(isPlaying: Boolean)
    fun seekTo(fraction: Float)
    fun setPlaybackSpeed(speed: Float)
    fun setVolume(volume: Float)
    fun setTrackGain(gainDb: Float, userInitiated: Boolean = false) {}
    /**
     * Only Karaoke turns vocal suppression on; every other preset, Off included, turns it off, and
     * no other part of the preset reaches the engine unless this is overridden.
     */
    fun setAudioEffectPreset(preset: AudioEffectPreset) {
        setVocalSuppression(preset == AudioEffectPreset.Karaoke)
    }
    fun setVocalSuppression(enabled: Boolean) {}
    /**
     * By default calibration never starts (false) and finishing yields no gain (null).
     */
    fun startVolumeCalibration(trackId: String): Boolean = false
    fun finishVolumeCalibration(trackId: String): Float? = null
    fun cancelVolumeCalibration() {}
    /**
     * The default returns 0f without analysing or caching anything.
     */
    suspend fun analyzeAndCacheLoudnessGain(track: Track): Float = 0f

    suspend fun loadPlaybackSnapshot(): PlaybackSnapshot? = null
    suspend fun savePlaybackSnapshot(snapshot: PlaybackSnapshot) {}
    suspend fun loadTrackGain(trackId: String): Float? = null
    suspend fun saveTrackGain(trackId: String, gainDb: Float) {}
    suspend fun saveTrackCalibratedGain(trackId: String, gainDb: Float) {}
    suspend fun clearTrackCalibratedGain(trackId: String) {}
    /**
     * Global volume falls back to 1f, while per-track and per-playlist loaders return null,
     * meaning nothing is stored.
     */
    suspend fun loadGlobalVolume(): Float = 1f
    suspend fun saveGlobalVolume(volume: Float) {}
    suspend fun loadAudioEffectPreset(): AudioEffectPreset = AudioEffectPreset.Off
    suspend fun saveAudioEffectPreset(preset: AudioEffectPreset) {}
    /**
     * Auto loudness reports enabled by default even though the default setter stores nothing, so
     * it stays true.
     */
    suspend fun isAutoLoudnessEnabled(): Boolean = true
    suspend fun setAutoLoudnessEnabled(enabled: Boolean) {}
    suspend fun loadTrackVolume(trackId: String): Float? = null
    suspend fun saveTrackVolume(trackId: String, volume: Float) {}
    suspend fun loadTrackCalibratedGain(trackId: String): Float? = null
    suspend fun loadAutoLoudnessGain(track: Track): Float? = null
    suspend fun loadPlaylistVolume(playlistId: String): Float? = null
    suspend fun savePlaylistVolume(playlistId: String, volume: Float) {}
    suspend fun loadPlaybackMode(): PlaybackModePreference = PlaybackModePreference()
    suspend fun savePlaybackMode(shuffle: Boolean, repeatMode: RepeatMode) {}
    suspend fun recordListeningDuration(trackId: String, deltaSeconds: Int, isCompleted: Boolean = false) {}
    suspend fun flushListeningStats() {}
    fun restorePausedPlayback(
        track: Track,
        queue: List<Track>,
        progress: Float,
        shuffle: Boolean,
        repeatMode: RepeatMode,
    ) {
        // The order matters: play loads the track and queue, setPlaying(false) leaves it paused,
        // and seekTo comes last so it lands on the track just loaded; a progress of 0.5 puts it at
        // the halfway fraction.
        play(track, queue, shuffle, repeatMode)
        setPlaying(false)
        seekTo(progress)
    }
    /**
     * Returns null when no snapshot is stored, which is always the case with the default
     * loadPlaybackSnapshot.
     */
    suspend fun resumePlayback(queue: List<Track>): PlaybackResume? {
        val snapshot = loadPlaybackSnapshot() ?: return null
        return PlaybackResume(snapshot)
    }
}
