package com.velvonor.player.enrich

import com.velvonor.player.io.readUpTo
import com.velvonor.player.lyrics.LrclibLyricsRepository
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

/** Looks songs up in the iTunes and Kugou catalogues and saves cover images under [directory]. */
internal class MetadataEnricher(private val directory: Path, lyrics: LrclibLyricsRepository) {
    data class OnlineSearchResult(
        val title: String?,
        val artist: String?,
        val album: String?,
        val artworkUrl: String?,
        val source: String,
    )

    fun searchItunes(title: String, artist: String): OnlineSearchResult? {
        val results = json("https://itunes.apple.com/search?term=${encode("$title $artist")}&entity=song&limit=10")
            ?.optJSONArray("results") ?: return null
        return best(title, objects(results).map {
            // 100x100bb names the thumbnail size; the same path serves 600x600.
            OnlineSearchResult(it.optString("trackName"), it.optString("artistName"), it.optString("collectionName"),
                it.optString("artworkUrl100").replace("100x100bb", "600x600bb").ifBlank { null }, "iTunes")
        })
    }

    fun searchKugou(title: String, artist: String): OnlineSearchResult? {
        val results = json("https://mobilecdn.kugou.com/api/v3/search/song?format=json&keyword=${encode("$title $artist")}&page=1&pagesize=10")
            ?.optJSONObject("data")?.optJSONArray("info") ?: return null
        return best(title, objects(results).map {
            // union_cover holds a {size} placeholder for the image width.
            val cover = it.optJSONObject("trans_param")?.optString("union_cover").orEmpty()
            OnlineSearchResult(it.optString("songname"), it.optString("singername").replace("、", " / "), it.optString("album_name"),
                cover.replace("{size}", "480").replace("http://", "https://").ifBlank { null }, "酷狗")
        })
    }

    /** Saves the image at [url] as `<key>.cover` and returns its path, or null when nothing usable came back. */
    fun downloadAndSaveArtwork(key: String, url: String): String? {
        val bytes = get(url, 10_000_000) ?: return null
        if (bytes.size < 64) return null
        Files.createDirectories(directory)
        val output = directory.resolve("$key.cover")
        val temporary = Files.createTempFile(directory, ".cover-", ".tmp")
        try {
            Files.write(temporary, bytes)
            Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(temporary)
        }
        return output.toString()
    }

    private fun best(title: String, results: List<OnlineSearchResult>): OnlineSearchResult? =
        results.firstOrNull { norm(it.title.orEmpty()) == norm(title) } ?: results.firstOrNull()

    private fun json(url: String): JSONObject? = get(url, 2_000_000)?.let { JSONObject(String(it, Charsets.UTF_8)) }

    private fun get(url: String, limit: Int): ByteArray? {
        val connection = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 6_000; readTimeout = 10_000
            setRequestProperty("User-Agent", "Mozilla/5.0 Resonance")
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val bytes = connection.inputStream.use { it.readUpTo(limit + 1) }
            return bytes.takeIf { it.size <= limit }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        fun encode(value: String): String = URLEncoder.encode(value.trim(), "UTF-8")
        fun norm(value: String) = value.lowercase().filter(Char::isLetterOrDigit)
        fun objects(array: JSONArray) = (0 until array.length()).mapNotNull(array::optJSONObject)
    }
}
