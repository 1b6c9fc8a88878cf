/*
 * Runs one source's search while holding a permit from a shared semaphore, and turns any failure
 * other than cancellation into an empty result tagged with the source's name, so one failing
 * source produces a result instead of an exception.
 */
package com.velvonor.player.sources

import com.velvonor.player.model.MusicSourceInfo
import com.velvonor.player.model.SourceSong
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray

// A failed search yields no songs and the name of the failing source.
internal suspend fun MusicSourceRegistry.searchOutcome(
    permits: Semaphore,
    source: MusicSourceInfo,
    query: String,
): Pair<List<SourceSong>, String> {
    permits.withPermit {
        return try {
            val args = JSONArray().put(query.take(180)).put(1).put("music")
            MusicSourceRegistry.parseSongs(source.id, call(source.id, "search", args)) to ""
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a failure of this source.
            throw error
        } catch (failure: Exception) {
            emptyList<SourceSong>() to source.name
        }
    }
}
