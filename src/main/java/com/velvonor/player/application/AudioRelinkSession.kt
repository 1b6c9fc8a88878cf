/*
 * Finds tracks whose audio file cannot be read and re-points them at user-confirmed replacement
 * files. apply rechecks each match against a freshly loaded library and records a message for each
 * rejected one. It saves the remaining matches in one batch and appends the batch's errors to
 * those messages.
 */
package com.velvonor.player.application

import com.velvonor.player.model.AudioRelinkMatch
import com.velvonor.player.model.Track
import com.velvonor.player.platform.LibraryServices
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class AudioRelinkSession(private val services: LibraryServices) {
    suspend fun missing(tracks: List<Track>): List<Track> = tracks.filter { !services.audioFileAvailable(it) }

    /**
     * Applies user-confirmed matches one at a time.  Each match is
     * revalidated against a freshly loaded library snapshot before the
     * batch is saved.  CancellationException is rethrown rather than
     * recorded as a failure.
     */
    suspend fun apply(matches: List<AudioRelinkMatch>): Pair<Int, List<String>> {
        val failures = mutableListOf<String>()
        val liveTracks = services.loadLibrary().associateBy { it.id }
        val candidates = mutableListOf<AudioRelinkMatch>()
        // Only the first match per track id is kept.
        matches.distinctBy { it.track.id }.forEach { match ->
            coroutineContext.ensureActive()
            try {
                val current = liveTracks[match.track.id] ?: error("歌曲已移出曲库")
                if (current.sourceUri != match.track.sourceUri) error("音频来源已变化，请重新扫描")
                // If the current source is readable again, the track no longer needs relinking and
                // is rejected.
                if (services.audioFileAvailable(current)) error("音频来源已变化，请重新扫描")
                val replacement = current.copy(sourceUri = match.candidate.sourceUri)
                if (!services.audioFileAvailable(replacement)) error("新文件已不可读取")
                // Stores the freshly loaded track, not the one the caller passed.
                candidates += match.copy(track = current)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failures += "${match.track.title}：${error.message}"
            }
        }
        // Returns zero updated without calling the batch save when no match remains.
        if (candidates.isEmpty()) return 0 to failures
        coroutineContext.ensureActive()
        return services.saveReplacementAudioBatch(candidates).let { (updated, errors) -> updated to (failures + errors) }
    }
}
