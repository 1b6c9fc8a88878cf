/*
 * Runs album cover matching and lyrics lookup for one track at the same time in the caller's
 * scope, and returns the lyrics once both have finished. Cover matching is skipped when the cover
 * was set manually. Both jobs receive the same track reference.
 */
package com.velvonor.player.features

import com.velvonor.player.enrich.AlbumCover
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.Track
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun CoroutineScope.downloadAudio(
    manualCover: Boolean,
    assistant: JvmMusicAssistant,
    track: Ref.ObjectRef<Track>,
    albumCover: AlbumCover?,
    coverFailure: Ref.ObjectRef<String?>
): Lyrics? {
    val coverJob = if (manualCover) null else async { assistant.matchAlbumCover(track, albumCover, coverFailure) }
    val lyricsJob = async {
        // Lyrics are optional: any failure other than cancellation yields no lyrics
        try {
            // After 75 seconds this gives null, so the caller gets no lyrics instead of an error.
            withTimeoutOrNull(75_000L) {
                assistant.fetchLyricsForTrack(track)
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope still stops this job.
            throw e
        } catch (e: Exception) {
            null
        }
    }
    // Waiting here means a cover-matching exception reaches the caller before any lyrics are
    // returned.
    coverJob?.await()
    return lyricsJob.await()
}
