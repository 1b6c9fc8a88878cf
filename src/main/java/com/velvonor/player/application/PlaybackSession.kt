/*
 * Decides what plays and in what order. Starting a track checks that its audio file is available,
 * resolves a queue, writes it into the shared State and hands the track to PlaybackStateStore,
 * which saves a snapshot through the write queue before the platform player starts. Queue edits
 * usually just replace State.customQueue, but removing or clearing the current track restarts or
 * stops playback. A generation counter and one tracked job mean only the newest start or close
 * takes effect. Results reach the caller through the missing, ready and message callbacks.
 */
package com.velvonor.player.application

import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.data.PlaybackModeWriter
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.RepeatMode
import com.velvonor.player.model.Track
import com.velvonor.player.model.buildPlayNextQueue
import com.velvonor.player.model.buildRemoveFromQueue
import com.velvonor.player.model.buildReorderedQueue
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackSnapshot
import com.velvonor.player.playback.PlaybackStateStore
import com.velvonor.player.resolveTrackPlaybackQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal class PlaybackSession(
    private val services: PlatformServices,
    private val scope: CoroutineScope,
    private val playback: PlaybackStateStore,
    private val writes: PersistenceQueue,
    private val modeWriter: PlaybackModeWriter,
    private val state: State,
    private val missing: (Track, List<Track>?, Boolean) -> Unit,
    private val ready: () -> Unit,
    private val message: (String, Boolean) -> Unit,
) {
    interface State {
        val queue: List<Track>
        val fullLibraryQueue: List<Track>
        var customQueue: List<Track>?
        var player: PlayerState
        var activePlaylistId: String?
        val selectedPlaylistId: String?
    }

    /**
     * Bumped by every start and close; a launched request compares its captured value after the
     * suspending availability check.
     */
    private var generation = 0L
    /**
     * Only the latest launch is kept, and it is cancelled by the next start or close.
     */
    private var request: Job? = null

    fun close() {
        generation += 1
        request?.cancel()
    }

    /**
     * The shuffle default is read from the player state at each call.
     */
    fun startTrack(track: Track, newQueue: List<Track>? = null, shuffle: Boolean = state.player.shuffleEnabled) {
        generation += 1
        val selected = generation; request?.cancel()
        request = scope.launch {
            // A later start or close bumps the generation; stale requests stop here.
            if (!services.audioFileAvailable(track)) {
                // ensureActive stops a cancelled coroutine, and the generation check also drops a
                // request that a newer call has superseded.
                ensureActive(); if (selected != generation) return@launch
                // When no new queue was given, the current custom queue is reported instead.
                missing(track, newQueue ?: state.customQueue, shuffle)
                return@launch
            }
            ensureActive(); if (selected != generation) return@launch
            ready()
            // Tracks without a sourceUri are dropped, and a list that ends up empty counts as no
            // explicit queue.
            val explicit = newQueue?.clean()?.takeIf { it.isNotEmpty() }
            // With no new queue, the existing custom queue is kept only if it contains this track;
            // otherwise the full library is used.
            val preserved = if (newQueue == null) state.customQueue?.takeIf { q -> q.any { it.id == track.id } } else null
            val queue = resolveTrackPlaybackQueue(track, explicit ?: preserved ?: state.fullLibraryQueue)
            // Set to null when the resolved queue came from the library and equals it unchanged.
            state.customQueue = queue.takeIf { explicit != null || preserved != null || it != state.fullLibraryQueue }
            val playlist = state.selectedPlaylistId
            state.activePlaylistId = playlist
            services.setPlaying(false)
            state.player = state.player.copy(isPlaying = false, shuffleEnabled = shuffle)
            // onReady reads state.queue, shuffle and repeat again when it fires, so edits made
            // after the start still apply.
            playback.activate(track, playlist, expectNativeTrack = true, autoPlay = true,
                prepare = { writes.run { services.savePlaybackSnapshot(PlaybackSnapshot(track.id, queue.map { it.id }, playlistId = playlist)) } },
                onReady = { services.play(track, resolveTrackPlaybackQueue(track, state.queue), state.player.shuffleEnabled, state.player.repeatMode) },
            )
        }
    }

    fun startShufflePlayback(tracks: List<Track>) {
        tracks.clean().takeIf { it.isNotEmpty() }?.let { queue -> queue.random()?.let { track ->
            if (!state.player.shuffleEnabled) {
                state.player = state.player.copy(shuffleEnabled = true)
                services.setPlaybackMode(true, state.player.repeatMode)
                modeWriter.save(true, state.player.repeatMode)
            }
            startTrack(track, queue, true)
        } }
    }

    fun moveInQueue(direction: Int, automatic: Boolean = false) {
        val queue = state.queue.takeIf { it.isNotEmpty() } ?: return
        val current = state.player
        val track = current.currentTrack ?: queue.first()
        // Repeat-one on an automatic advance replays the same track.
        if (automatic && current.repeatMode == RepeatMode.One) {
            startTrack(track, queue)
            return
        }
        // A current track that is not in the queue is treated as index 0.
        val index = queue.indexOfFirst { it.id == track.id }.coerceAtLeast(0)
        // An automatic advance past the last track, with repeat off and no shuffle, stops at full
        // progress.
        if (automatic && direction > 0 && index == queue.lastIndex && current.repeatMode == RepeatMode.Off && !current.shuffleEnabled) {
            services.setPlaying(false)
            state.player = current.copy(isPlaying = false, progress = 1f)
            return
        }
        // With 5 tracks, index 4 plus 1 gives 5.mod(5) = 0, which wraps to the start, and index 0
        // minus 1 gives 4. Shuffle picks any track other than the current one.
        val next = if (current.shuffleEnabled && queue.size > 1) queue.filterNot { it.id == track.id }.random() else queue[(index + direction).mod(queue.size)]
        startTrack(next, queue)
    }

    fun playNext(track: Track) {
        if (track.sourceUri == null) return
        if (state.player.currentTrack?.id == track.id) { message("「${track.title}」正在播放中", true); return }
        state.customQueue = buildPlayNextQueue(state.queue, state.player.currentTrack, track)
        message("已将「${track.title}」设为下一首播放", true)
    }

    fun removeFromQueue(track: Track) {
        val queue = state.queue
        // The index is taken before removal so the track that slides into the slot plays next.
        // Removing index 3 of 4 gives 3.mod(3) = 0.
        val currentIndex = queue.indexOfFirst { it.id == track.id }.coerceAtLeast(0)
        val newQueue = buildRemoveFromQueue(queue, track)
        state.customQueue = newQueue
        if (state.player.currentTrack?.id == track.id) {
            // close cancels any pending start before playback stops and the current track is
            // cleared.
            if (newQueue.isEmpty()) { close(); services.setPlaying(false); playback.clearCurrentTrack(); return }
            startTrack(if (state.player.shuffleEnabled) newQueue.random() else newQueue[currentIndex.mod(newQueue.size)], newQueue)
        }
    }

    fun clearQueue() {
        val current = state.player.currentTrack
        // Only the playing track remains; with none, the queue becomes empty and playback stops.
        state.customQueue = listOfNotNull(current)
        if (current == null) { close(); services.setPlaying(false); playback.clearCurrentTrack() }
    }

    fun moveTrackInQueue(from: Int, to: Int) { state.customQueue = buildReorderedQueue(state.queue, from, to) }

    private fun List<Track>.clean() = filter { it.sourceUri != null }
}
