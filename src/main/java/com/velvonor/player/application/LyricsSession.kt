/*
 * Loads lyrics for a track and sends UI states through publish, dropping results that are out of
 * date. Each load bumps a generation counter and captures its value. A result or error is
 * published only if the counter still matches when the fetch returns, so a later load or an accept
 * call silences earlier requests. accept publishes lyrics supplied from outside, but only for the
 * track last passed to load.
 */
package com.velvonor.player.application

import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.LyricsServices
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class LyricsSession(
    private val services: LyricsServices,
    private val publish: (LyricsUiState) -> Unit,
) {
    /**
     * Incremented by every load and every accepted lyrics; each pending request compares its
     * captured value against it.
     */
    private var generation = 0L
    private var trackId: String? = null

    suspend fun load(track: Track?, forceRefresh: Boolean = false) {
        val sequence = ++generation
        trackId = track?.id
        // A null track, or one with no sourceUri, publishes Idle. The counter has already been
        // bumped, so older requests stay silent.
        if (track?.sourceUri == null) {
            publish(LyricsUiState.Idle)
            return
        }
        publish(LyricsUiState.Loading)
        try {
            val result = services.loadLyrics(track, forceRefresh)
            // Throws if the coroutine was cancelled during the fetch, so a cancelled load
            // publishes nothing.
            coroutineContext.ensureActive()
            // A newer load or an accepted result has superseded this request
            if (sequence != generation) return
            publish(
                when (result) {
                    is LyricsFetchResult.Found -> LyricsUiState.Ready(result.lyrics)
                    is LyricsFetchResult.Unavailable -> LyricsUiState.Unavailable(result.message, result.retryable)
                },
            )
        } catch (e: CancellationException) {
            // Rethrown so the generic handler below does not turn cancellation into an Unavailable
            // state.
            throw e
        } catch (e: Exception) {
            coroutineContext.ensureActive()
            if (sequence == generation) {
                publish(LyricsUiState.Unavailable("歌词查询未完成，请检查网络后重试", retryable = true))
            }
        }
    }

    /**
     * Ignored when id differs from the last loaded track, for example after load has switched to
     * another track or been given null.
     */
    fun accept(id: String, lyrics: Lyrics) {
        if (trackId == id) {
            generation++
            publish(LyricsUiState.Ready(lyrics))
        }
    }
}
