/*
 * Holds the player's observable state for the current track and coordinates how that track is
 * started. activate bumps a generation counter, cancels the previous audio job and launches a
 * coroutine that loads volume and gain, runs the caller's preparation, then starts playback,
 * pauses it or leaves it to native playback. A coroutine whose captured generation is stale drops
 * its results, and manual volume or gain changes bump revision counters so loaded values don't
 * overwrite them. A pending StartAction keeps the prepare and ready callbacks until playback may
 * start, and a failed start leaves a retry closure that the next play request runs.
 */
package com.velvonor.player.playback

import androidx.compose.runtime.mutableStateOf

import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal class PlaybackStateStore(
    private val services: PlatformServices,
    private val scope: CoroutineScope,
    private val onError: (Throwable) -> Unit = {},
) {
    // Replaced as a whole through copy, so observers always see one consistent snapshot.
    val state = mutableStateOf(PlayerState())
    private var audioJob: Job? = null
    // Incremented by activate, clearCurrentTrack, playbackFailed and close; a coroutine whose
    // captured value no longer matches stops touching state.
    private var generation = 0L
    private var userPlayIntent = true
    // While set, setPlaying, refreshAudio and acceptNativeTrack ignore their input until
    // requestPlaying(true) consumes it.
    private var retryStart: (() -> Unit)? = null
    private var pendingStart: StartAction? = null
    // Id of a native track this store is waiting for; acceptNativeTrack rejects any other id until
    // this one arrives once.
    private var expectedNativeTrack: String? = null
    private var volumeRevision = 0L
    private var gainRevision = 0L
    private var closed = false

    val currentGeneration: Long get() = generation

    fun activate(
        track: Track,
        playlistId: String?,
        resetGain: Boolean = true,
        expectNativeTrack: Boolean = false,
        autoPlay: Boolean = true,
        prepare: suspend () -> Unit = {},
        analyzeLoudness: Boolean = true,
        nativePlayback: NativePlaybackState? = null,
        onReady: () -> Unit = {},
    ) {
        if (closed) return
        retryStart = null
        userPlayIntent = autoPlay
        // An earlier expectation survives only when the same track is activated again.
        if (expectNativeTrack) expectedNativeTrack = track.id else if (expectedNativeTrack != track.id) expectedNativeTrack = null
        services.cancelVolumeCalibration()
        generation++
        // Loaded volume and gain are applied only if no newer request or manual change happened meanwhile.
        val request = generation
        val startedVolumeRevision = volumeRevision
        val startedGainRevision = gainRevision
        audioJob?.cancel()
        // controlsPlayback is true only when no native playback state is given. The retry re-runs
        // this call with the same arguments but autoPlay true.
        val startAction = StartAction(prepare, onReady, expectNativeTrack, nativePlayback == null) {
            activate(track, playlistId, resetGain, expectNativeTrack, true, prepare, analyzeLoudness, nativePlayback, onReady)
        }
        pendingStart = startAction
        // Example: with no native state the track shows as not playing, progress 0 and
        // nativeMissing true until preparation finishes.
        state.value = state.value.copy(
            currentTrack = track,
            isPlaying = nativePlayback?.isPlaying == true,
            isBuffering = nativePlayback?.isBuffering == true,
            nativeMissing = nativePlayback == null,
            progress = nativePlayback?.progress ?: 0f,
            positionMs = nativePlayback?.positionMs,
            trackGain = 0f,
            gainCalibrated = false,
        )
        if (resetGain) services.setTrackGain(0f)
        audioJob = scope.launch {
            // Set once preparation finished; failures after that keep the start action.
            var isPrepared = false
            try {
                val loadedVolume = services.loadGlobalVolume()
                val autoLoudnessEnabled = services.isAutoLoudnessEnabled()
                // A track's stored gain (the calibrated one first, else the slider's) replaces the automatic one.
                val calibratedGain = services.loadTrackCalibratedGain(track.id)
                val storedGain = calibratedGain ?: services.loadTrackGain(track.id)
                val cachedAutomaticGain = if (autoLoudnessEnabled) services.loadAutoLoudnessGain(track) else null
                // Example: no stored gain, auto loudness on and cached gain 1.5 gives 1.5; with
                // auto loudness off and nothing stored it gives 0.
                val appliedGain = storedGain ?: cachedAutomaticGain.takeIf { autoLoudnessEnabled } ?: 0f
                coroutineContext.ensureActive()
                // A newer activate or a clear happened while loading, so these values belong to an
                // old request.
                if (request != generation) return@launch
                // A setVolume call since this request started wins over the loaded volume; the
                // same holds for gain below.
                if (startedVolumeRevision == volumeRevision) {
                    services.setVolume(loadedVolume)
                    state.value = state.value.copy(volume = loadedVolume)
                }
                if (startedGainRevision == gainRevision) applyGain(appliedGain, calibratedGain != null)
                state.value = state.value.copy(autoLoudness = autoLoudnessEnabled)
                startAction.prepare()
                coroutineContext.ensureActive()
                if (request != generation) return@launch
                state.value = state.value.copy(nativeMissing = false)
                isPrepared = true
                startAction.prepared = true
                // Native playback is already running, so there is nothing left to start.
                if (!startAction.controlsPlayback) {
                    pendingStart = null
                } else if (userPlayIntent) {
                    // A failed start has already reported its error and set the retry, so loudness
                    // analysis is skipped.
                    if (!startPreparedPlayback(startAction)) return@launch
                } else {
                    // The user paused during preparation; pendingStart stays prepared so
                    // requestPlaying(true) can start it later.
                    services.setPlaying(false)
                }
                // Analysis is skipped when a stored or cached gain was already applied.
                if (!analyzeLoudness || track.id.startsWith("together:") || !autoLoudnessEnabled || storedGain != null || cachedAutomaticGain != null) return@launch
                val analyzerGain = services.analyzeAndCacheLoudnessGain(track)
                coroutineContext.ensureActive()
                // A manual gain set during analysis takes precedence over the analyzer's result.
                if (request != generation || startedGainRevision != gainRevision) return@launch
                applyGain(analyzerGain, false)
            } catch (throwable: CancellationException) {
                // Rethrown so coroutine cancellation is not reported as an error.
                throw throwable
            } catch (throwable: Exception) {
                if (request == generation) {
                    // Playing flags are cleared only when this store owned the start and
                    // preparation never finished.
                    val playbackFailed = startAction.controlsPlayback && !isPrepared
                    state.value = state.value.copy(
                        isPlaying = if (playbackFailed) false else state.value.isPlaying,
                        isBuffering = if (playbackFailed) false else state.value.isBuffering,
                        nativeMissing = false,
                    )
                    // Only a failure before preparation finished leaves a retry; later failures
                    // keep the prepared start.
                    if (!isPrepared) {
                        pendingStart = null
                        retryStart = startAction.retry
                        userPlayIntent = false
                    }
                    onError(throwable)
                }
            }
        }
    }

    fun adoptNativeTrack(track: Track, playlistId: String?, native: NativePlaybackState) {
        // The native report must match the track and pass acceptNativeTrack; autoPlay follows the
        // native play-when-ready flag.
        if (native.trackId == track.id && acceptNativeTrack(track.id)) {
            activate(track, playlistId, resetGain = false, autoPlay = native.playWhenReady, nativePlayback = native)
        }
    }
    fun setUserPlayIntent(playing: Boolean) {
        if (closed) return
        userPlayIntent = playing
        if (!playing) state.value = state.value.copy(isPlaying = false)
    }

    // A pending retry takes priority over everything else. A prepared start that controls playback
    // is started here; one still preparing just records the intent, and its coroutine starts it.
    fun requestPlaying(playing: Boolean) {
        if (closed) return
        setUserPlayIntent(playing)
        if (playing) {
            retryStart?.let {
                retryStart = null
                it()
                return
            }
        }
        val start = pendingStart
        if (!playing || start == null || !start.controlsPlayback) {
            services.setPlaying(playing)
            return
        }
        if (start.prepared) startPreparedPlayback(start)
    }

    private fun startPreparedPlayback(start: StartAction): Boolean {
        // The identity check ensures that only the current start runs, and only once, however many
        // times requestPlaying and the coroutine race to it.
        if (pendingStart !== start || !start.prepared) return false
        pendingStart = null
        return try {
            start.ready()
            true
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            retryStart = start.retry
            userPlayIntent = false
            state.value = state.value.copy(isPlaying = false, isBuffering = false, nativeMissing = false)
            onError(throwable)
            false
        }
    }

    fun setPlaying(playing: Boolean) {
        if (closed) return
        // Native play reports are ignored while an own native start is pending or a retry waits,
        // so they can't overwrite the intent.
        if (pendingStart?.startsNativePlayback == true || retryStart != null) return
        userPlayIntent = playing
        state.value = state.value.copy(isPlaying = playing, isBuffering = if (playing) false else state.value.isBuffering)
    }

    fun setBuffering(buffering: Boolean) {
        if (closed) return
        state.value = state.value.copy(isBuffering = buffering)
    }

    // Unlike close, the store stays usable afterwards.
    fun clearCurrentTrack() {
        generation++
        userPlayIntent = false
        audioJob?.cancel()
        audioJob = null
        pendingStart = null
        retryStart = null
        expectedNativeTrack = null
        services.setPlaying(false)
        state.value = state.value.copy(currentTrack = null, isPlaying = false, isBuffering = false, nativeMissing = false, progress = 0f, positionMs = null)
    }

    private fun applyGain(gain: Float, calibrated: Boolean) {
        services.setTrackGain(gain)
        state.value = state.value.copy(trackGain = gain, gainCalibrated = calibrated)
    }

    fun setVolume(volume: Float) {
        // The revision tells an in-flight activate not to apply its loaded volume.
        volumeRevision++
        services.setVolume(volume)
        state.value = state.value.copy(volume = volume)
    }

    fun setGain(gain: Float, calibrated: Boolean = false) {
        // The revision tells an in-flight activate to skip both its loaded and its analyzed gain.
        gainRevision++
        services.setTrackGain(gain, true)
        state.value = state.value.copy(trackGain = gain, gainCalibrated = calibrated)
    }

    fun setAudioEffectPreset(preset: AudioEffectPreset) {
        services.setAudioEffectPreset(preset)
        state.value = state.value.copy(audioEffectPreset = preset)
    }

    // Re-runs activate for the current track. A pending start passes on its callbacks; otherwise
    // the current state is passed as native playback so nothing is restarted.
    fun refreshAudio(playlistId: String?) {
        if (retryStart != null) return
        val current = state.value
        val track = current.currentTrack ?: return
        val start = pendingStart
        activate(
            track = track,
            playlistId = playlistId,
            resetGain = false,
            expectNativeTrack = start?.startsNativePlayback == true,
            autoPlay = userPlayIntent,
            prepare = start?.prepare ?: {},
            nativePlayback = if (start?.controlsPlayback == true) null else NativePlaybackState(
                track.id,
                current.isPlaying,
                userPlayIntent,
                current.isBuffering,
                current.progress,
                current.positionMs,
            ),
            onReady = start?.ready ?: {},
        )
        // activate resets position when the start controls playback, so the pre-refresh position
        // and playing flag are restored.
        state.value = state.value.copy(isPlaying = current.isPlaying, progress = current.progress, positionMs = current.positionMs)
    }

    // Returns false while closed or waiting for a retry; an expected id is consumed on its first
    // match.
    fun acceptNativeTrack(trackId: String): Boolean {
        if (closed || retryStart != null) return false
        expectedNativeTrack?.let { expected ->
            if (trackId != expected) return false
            expectedNativeTrack = null
        }
        // Only a track other than the current one is accepted, and only while no own start controls playback.
        return pendingStart?.controlsPlayback != true && trackId != state.value.currentTrack?.id
    }

    // The track stays shown, but no retry is offered and playback intent is cleared.
    fun playbackFailed() {
        generation++
        audioJob?.cancel()
        pendingStart = null
        retryStart = null
        expectedNativeTrack = null
        userPlayIntent = false
        state.value = state.value.copy(isPlaying = false, isBuffering = false, nativeMissing = false)
    }

    // After this, activate, setPlaying, setBuffering, requestPlaying and acceptNativeTrack do
    // nothing.
    fun close() {
        closed = true
        generation++
        userPlayIntent = false
        pendingStart = null
        retryStart = null
        expectedNativeTrack = null
        audioJob?.cancel()
        state.value = state.value.copy(isPlaying = false, isBuffering = false, nativeMissing = false)
    }

    // prepared is set by the activate coroutine after prepare returns; startPreparedPlayback calls
    // ready only once it is true.
    private data class StartAction(
        val prepare: suspend () -> Unit,
        val ready: () -> Unit,
        val startsNativePlayback: Boolean,
        val controlsPlayback: Boolean,
        var prepared: Boolean = false,
        val retry: () -> Unit,
    )
}
