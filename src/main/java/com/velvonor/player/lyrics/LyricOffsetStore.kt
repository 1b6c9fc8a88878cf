/*
 * Saves a lyric timing offset for each track as a JSON file under "offsets", named by a hash of
 * the track id. Both read and write clamp the offset to ±600,000 ms. apply copies a stored offset
 * onto a Lyrics value.
 */
package com.velvonor.player.lyrics

import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.Track
import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONObject

object LyricOffsetStore {
    private const val MaxOffsetMs = 600_000L

    private fun path(directory: Path, track: Track): Path =
        directory.resolve("offsets").resolve(MusicJsonStore.hash(track.id) + ".json")

    /**
     * A missing, unreadable or malformed file, or one without "offsetMs", yields null.
     */
    fun read(directory: Path, track: Track): Long? =
        runCatching {
            val file = path(directory, track)
            if (!Files.isRegularFile(file)) return@runCatching null
            JSONObject(String(Files.readAllBytes(file), Charsets.UTF_8))
                .getLong("offsetMs").coerceIn(-MaxOffsetMs, MaxOffsetMs)
        }.getOrNull()

    /**
     * Out-of-range values are clamped, so 700,000 is stored as 600,000.
     */
    fun write(directory: Path, track: Track, offset: Long) {
        MusicJsonStore.writeJson(
            path(directory, track),
            JSONObject().put("offsetMs", offset.coerceIn(-MaxOffsetMs, MaxOffsetMs))
        )
    }

    /**
     * With no stored offset, the lyrics are returned as they came in.
     */
    fun apply(directory: Path, track: Track, lyrics: Lyrics): Lyrics =
        read(directory, track)?.let { lyrics.copy(offsetMs = it) } ?: lyrics
}
