/*
 * Queries up to eight enabled sources that offer both search and lyrics, all at the same time.
 * Each source goes through fetchLyricsWithTimeout. Once every source has finished, the first
 * synchronized result in registry order wins, then the first non-null result; if there is none,
 * the result is Unavailable with the flag true.
 */
package com.velvonor.player.sources

import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.Track
import com.velvonor.player.model.catalogTrackTitle
import com.velvonor.player.model.durationTextToSeconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.findLyricsAcrossSources(
    registry: MusicSourceRegistry,
    track: Track
): LyricsFetchResult {
    // Returns before any source is contacted, with the flag false, unlike the empty result at the
    // end.
    if (track.title.isBlank() || track.isMissingArtist) {
        return LyricsFetchResult.Unavailable("请先补充准确的歌名和歌手，再查找歌词", false)
    }
    val request = SongRequest(catalogTrackTitle(track.title, track.artist), track.artist, track.album)
    // The duration in seconds is used both to filter candidates by length and to check timelines.
    val duration = durationTextToSeconds(track.durationText)
    val sources = registry.list()
        .filter { it.enabled && "search" in it.capabilities && "getLyric" in it.capabilities }
        .take(8)
    // awaitAll waits for every source, so the total wait is bounded by the per-source limit rather
    // than the sum of all limits.
    val plainResults = sources.map { source ->
        async {
            fetchLyricsWithTimeout(source, registry, request, duration, track)
        }
    }.awaitAll()
    // Prefer synchronized lyrics, otherwise take any result
    val lyrics = plainResults.firstOrNull { it?.synchronized == true }
        ?: plainResults.firstOrNull { it != null }
    return lyrics?.let(LyricsFetchResult::Found)
        ?: LyricsFetchResult.Unavailable("已查询歌词库和可用歌源，暂未找到匹配此歌手与版本的歌词", true)
}
