/*
 * Looks up lyrics for a track on the LRCLIB web API and turns the JSON reply into a Lyrics value.
 * fetch builds a cache file name from artist, catalog title, album and duration, and reads that
 * file unless a refresh is forced. Otherwise it calls request and saves the reply. A 404 gives a
 * null reply, which is never written, so the next fetch asks again. Synced lyrics are parsed by
 * parseLrc and kept only if usableTimeline accepts them; otherwise plain lyrics are used.
 * LyricOffsetStore then adds any stored offset.
 */
package com.velvonor.player.lyrics

import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.io.readUpTo
import com.velvonor.player.model.LyricLine
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.Track
import com.velvonor.player.model.catalogTrackTitle
import com.velvonor.player.model.durationTextToSeconds
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Lyrics from LRCLIB by title, artist, album and length; replies are cached in [cacheDir] (asked again on [forceRefresh]), offsets applied. */
class LrclibLyricsRepository(private val cacheDir: Path) {
    /**
     * Runs on Dispatchers.IO because both the cache file and the network are blocking.
     */
    suspend fun fetch(track: Track, forceRefresh: Boolean = false): LyricsFetchResult = withContext(Dispatchers.IO) {
        // Without a title and artist no lookup is tried, and Unavailable is returned with its flag
        // false.
        if (track.title.isBlank() || track.isMissingArtist) {
            return@withContext LyricsFetchResult.Unavailable("请先补充准确的歌名和歌手，再查找歌词", false)
        }
        val title = catalogTrackTitle(track.title, track.artist)
        val seconds = durationTextToSeconds(track.durationText)
        // Any change in artist, title, album or duration gives a different hash and so a separate
        // cache file.
        val file = cacheDir.resolve("lrclib-" + MusicJsonStore.hash("${track.artist}\n$title\n${track.album}\n$seconds") + ".json")
        // A missing, unreadable or malformed cache file becomes null and counts as a miss.
        val cached = if (forceRefresh) null else runCatching { JSONObject(String(Files.readAllBytes(file), Charsets.UTF_8)) }.getOrNull()
        val reply = cached ?: try {
            request(title, track.artist, track.album, seconds)?.also { MusicJsonStore.writeJson(file, it) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return@withContext LyricsFetchResult.Unavailable("歌词库暂时无法连接，请稍后重试", true)
        }
        // A missing reply or a JSON null value reads as an empty string.
        fun text(key: String) = if (reply == null || reply.isNull(key)) "" else reply.optString(key)
        val timed = parseLrc(text("syncedLyrics"))
        val synchronized = usableTimeline(timed, seconds)
        // Plain lyrics become trimmed, non-empty lines with a null timestamp.
        val lines = if (synchronized) timed else text("plainLyrics").lines().map(String::trim).filter(String::isNotEmpty).map { LyricLine(null, it) }
        val instrumental = reply?.optBoolean("instrumental") == true
        // An instrumental reply with no lines still counts as found.
        if (reply == null || (lines.isEmpty() && !instrumental)) {
            return@withContext LyricsFetchResult.Unavailable("歌词库暂未收录这首歌的歌词", false)
        }
        val lyrics = Lyrics(track.id, lines, synchronized, instrumental, "LRCLIB", fromCache = cached != null)
        LyricsFetchResult.Found(LyricOffsetStore.apply(cacheDir, track, lyrics))
    }

    /** The LRCLIB record, or null when LRCLIB has none (HTTP 404). */
    private fun request(title: String, artist: String, album: String, seconds: Int): JSONObject? {
        // Encodes as form data, so a space becomes "+".
        fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
        // Album and duration are added only when known, so a blank album or a duration of 0 leaves
        // them out of the query.
        val query = "track_name=${encode(title)}&artist_name=${encode(artist)}" +
            (if (album.isNotBlank()) "&album_name=${encode(album)}" else "") + (if (seconds > 0) "&duration=$seconds" else "")
        val connection = (URI("https://lrclib.net/api/get?$query").toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000; readTimeout = 15_000
            setRequestProperty("User-Agent", "Mozilla/5.0 Resonance")
        }
        try {
            // This null is the only way request returns without a reply object.
            if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) return null
            check(connection.responseCode == HttpURLConnection.HTTP_OK) { "LRCLIB HTTP ${connection.responseCode}" }
            val bytes = connection.inputStream.use { it.readUpTo(2_000_001) }
            // Any body longer than 2,000,000 bytes is rejected before it is parsed.
            require(bytes.size <= 2_000_000) { "歌词响应过大" }
            return JSONObject(String(bytes, Charsets.UTF_8))
        } finally {
            // Runs on every path, including the early 404 return and thrown checks.
            connection.disconnect()
        }
    }
}

/**
 * Turns LRC text into timed lines, one for each time tag, so "[00:10][00:40]Hi" gives two lines
 * that share the text "Hi".
 */
fun parseLrc(raw: String): List<LyricLine> {
    if (raw.isBlank()) return emptyList()
    // Minutes take one to three digits, seconds exactly two, and the optional fraction follows "."
    // or ":".
    val tag = Regex("""\[(\d{1,3}):(\d{2})(?:[.:](\d{1,3}))?]""")
    return raw.lineSequence()
        .flatMap { line ->
            val marks = tag.findAll(line).toList()
            if (marks.isEmpty()) return@flatMap emptySequence()
            val text = line.replace(tag, "").trim()
            // Lines that carry only tags are dropped.
            if (text.isEmpty()) return@flatMap emptySequence()
            marks.asSequence().map { match ->
                val minutes = match.groupValues[1].toLong()
                val seconds = match.groupValues[2].toLong()
                // The fraction is read as milliseconds after padding, so "[01:02.34]" gives 60,000
                // + 2,000 + 340 = 62,340 and "[00:05.5]" gives 5,500; with no fraction it is 0.
                val fraction = match.groupValues[3]
                    .padEnd(3, '0')
                    .take(3)
                    .toLongOrNull() ?: 0L
                LyricLine(minutes * 60_000L + seconds * 1_000L + fraction, text)
            }
        }
        .sortedBy { it.timestampMs }
        .distinctBy { it.timestampMs to it.text }
        .toList()
}

/** A timeline is usable when it has at least two distinct non-negative timestamps
 * and, for a known duration, its last timestamp lies no more than 8 seconds past the end. */
fun usableTimeline(lines: List<LyricLine>, seconds: Int): Boolean {
    val timestamps = lines.mapNotNull { it.timestampMs }
    if (timestamps.distinct().size < 2) return false
    if (timestamps.any { it < 0L }) return false
    // A duration of 0 or less counts as unknown. For a 200-second track, the last time must be at
    // most 208,000 ms.
    return seconds <= 0 || timestamps.last() <= seconds * 1_000L + 8_000L
}
