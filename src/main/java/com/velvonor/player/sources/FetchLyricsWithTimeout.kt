/*
 * Runs one source's lyric lookup under an eight-second limit. It shares a holder with
 * findMatchingLyrics, so an untimed result already stored there is still returned after a timeout
 * or an exception.
 */
package com.velvonor.player.sources

import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.MusicSourceInfo
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.Track

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun fetchLyricsWithTimeout(
    source: MusicSourceInfo,
    registry: MusicSourceRegistry,
    request: SongRequest,
    duration: Int,
    track: Track
): Lyrics? {
    val plainFallback = Ref.ObjectRef<Lyrics?>()
    return try {
        withTimeoutOrNull(8_000) {
            findMatchingLyrics(source, registry, request, duration, track, plainFallback)
        } ?: plainFallback.element
    } catch (cancellation: CancellationException) {
        // Rethrown so that cancelling the caller still stops this coroutine, rather than being
        // turned into a fallback result.
        throw cancellation
    } catch (_: Exception) {
        plainFallback.element
    }
}
