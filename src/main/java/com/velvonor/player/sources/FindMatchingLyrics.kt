/*
 * Searches one source for the request and keeps candidates that match the song identity and are
 * close to its length. It then tries the two closest by duration. The first candidate whose lyrics
 * have a usable timeline is returned at once. An untimed result goes into plainFallback, which is
 * returned at the end and is also read by fetchLyricsWithTimeout if this call is cut short.
 */
package com.velvonor.player.sources

import com.velvonor.player.lyrics.parseLrc
import com.velvonor.player.lyrics.usableTimeline
import com.velvonor.player.media.SongIdentityResolver
import com.velvonor.player.model.LyricLine
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.MusicSourceInfo
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.Track

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max

import org.json.JSONArray

internal suspend fun findMatchingLyrics(
    source: MusicSourceInfo,
    registry: MusicSourceRegistry,
    request: SongRequest,
    duration: Int,
    track: Track,
    plainFallback: Ref.ObjectRef<Lyrics?>
): Lyrics? {
    // The tolerance is the larger of 8 s and duration/25. A 300 s track allows 12 s and a 150 s
    // track allows 8 s. A candidate of unknown length (0) passes the filter but sorts after closer
    // ones.
    val candidates = MusicSourceRegistry.parseSongs(
        source.id,
        registry.call(
            source.id,
            "search",
            JSONArray().put("${request.title} ${request.artist}".take(180)).put(1).put("music")
        )
    ).filter { SongIdentityResolver.matches(request, SongRequest(it.title, it.artist, it.album)) }
        // Drop candidates whose length differs too much from the track, when both lengths are known
        .filter { candidate ->
            duration <= 0 ||
                candidate.durationSeconds <= 0 ||
                abs(candidate.durationSeconds - duration) <= max(8, duration / 25)
        }
        .sortedBy { abs(it.durationSeconds - duration) }

    // Empty bodies, "null", "undefined" and text starting with "<" are skipped without storing
    // anything.
    candidates.take(2).forEach { candidate ->
        val raw = registry.lyrics(candidate)?.trim()
            ?.takeIf { it.isNotEmpty() && it !in setOf("null", "undefined") && !it.startsWith("<") }
            ?: return@forEach
        val parsed = parseLrc(raw)
        // When the timeline is not usable, the timestamps are stripped so that the lines are not
        // shown as synced.
        val synchronized = usableTimeline(parsed, duration)
        val lines = if (parsed.isNotEmpty()) {
            parsed.map { if (synchronized) it else it.copy(timestampMs = null) }
        } else {
            // If LRC parsing yields nothing, the raw text becomes untimed lines, dropping blank
            // lines and lines that start with "[".
            raw.lineSequence().map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("[") }
                .map { LyricLine(null, it) }.toList()
        }
        if (lines.isEmpty()) return@forEach
        val lyrics = Lyrics(
            track.id,
            lines,
            synchronized,
            instrumental = false,
            source = "歌源 · ${source.name}"
        )
        // When a synced result is found, the remaining candidate is never fetched.
        if (synchronized) return lyrics
        // Keep the first unsynchronized result in case no timed lyrics turn up
        if (plainFallback.element == null) plainFallback.element = lyrics
    }
    // Returns null if neither candidate produced lines.
    return plainFallback.element
}
