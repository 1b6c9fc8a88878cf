/*
 * Saves and loads audio-recognized lyrics as JSON files named by a hash of the track's id, source
 * URI, title, artist and duration text, so changing any of these leaves earlier results
 * unreachable. write stores the recognized lines and the original lines as arrays of ms/text
 * objects through MusicJsonStore.writeJson. read parses only the lines array and rebuilds a
 * synchronized Lyrics from it.
 */
package com.velvonor.player.lyrics

import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.model.LyricLine
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.Track
import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONArray
import org.json.JSONObject

/** Persists audio-derived lyrics as one JSON file per track. */
object GeneratedLyricsStore {
    private fun file(directory: Path, track: Track): Path = directory.resolve(
        "${MusicJsonStore.hash("${track.id}|${track.sourceUri}|${track.title}|${track.artist}|${track.durationText}")}.json"
    )
    /** Reads a previously generated result only when it is non-empty and its timestamps are non-negative and monotonic. */
    fun read(directory: Path, track: Track): Lyrics? = runCatching {
        val path = file(directory, track)
        // A missing file makes read return null directly.
        if (!Files.isRegularFile(path)) return null
        val json = JSONObject(String(Files.readAllBytes(path), Charsets.UTF_8))
        val lines = json.getJSONArray("lines").let { array ->
            (0 until array.length()).map { index ->
                array.getJSONObject(index).let { LyricLine(it.getLong("ms"), it.getString("text")) }
            }
        }
        // Any parse error or failed require is caught by runCatching, so a corrupt, empty,
        // negative or out-of-order file also gives null.
        require(lines.isNotEmpty() && lines.all { it.timestampMs!! >= 0 })
        require(lines.zipWithNext().all { (left, right) -> left.timestampMs!! <= right.timestampMs!! })
        Lyrics(track.id, lines, synchronized = true, instrumental = false, source = "音频识别 · Paraformer", true)
    }.getOrNull()
    /** Stores recognized lyrics together with the original lyric lines, if any. */
    fun write(directory: Path, track: Track, lyrics: Lyrics, original: Lyrics?) {
        val json = JSONObject()
            .put("lines", JSONArray(lyrics.lines.map { JSONObject().put("ms", it.timestampMs).put("text", it.text) }))
            .put("original", JSONArray((original?.lines.orEmpty()).map { JSONObject().put("ms", it.timestampMs).put("text", it.text) }))
        MusicJsonStore.writeJson(file(directory, track), json)
    }
}
