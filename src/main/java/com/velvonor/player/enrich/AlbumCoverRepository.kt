/*
 * Looks up album cover art for a song: a JSON entry cached in the store is used first, and
 * otherwise catalog sources are tried in order until one returns a title and artist match with an
 * artwork URL that can be saved. Saved files are named by a hash of artist and album, so songs
 * from one album share one file. A miss is cached with a timestamp only when no source gave a
 * usable match, and for fifteen minutes after that, non-forced lookups return null without
 * searching. The built-in QQ search parses the catalog JSON and picks among matching songs by
 * album preference.
 */
package com.velvonor.player.enrich

import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.io.readUpTo
import com.velvonor.player.lyrics.LrclibLyricsRepository
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.catalogTrackTitle
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Finds album cover artwork for a song, caching found covers and recent misses. */
internal class AlbumCoverRepository(
    private val store: MusicJsonStore,
    private val catalogSources: List<suspend (SongRequest) -> MetadataEnricher.OnlineSearchResult?>? = null,
    private val saveArtwork: (suspend (String, String) -> String?)? = null,
) : MusicArtworkSource {
    private val directory = store.directory.resolve("album-artwork")
    /**
     * Provides the default iTunes and Kugou searches and the default artwork download, and is
     * built with the cover directory.
     */
    private val lookup = MetadataEnricher(directory, LrclibLyricsRepository(store.directory.resolve("unused-lyrics")))

    override suspend fun find(song: SongRequest, force: Boolean): AlbumCover? =
        withContext(Dispatchers.IO) {
            // Searching and the cache key both use this catalog form of the title, so cached
            // entries line up with what the sources were asked for.
            val request = song.copy(title = catalogTrackTitle(song.title, song.artist))
            // Normalizing means "AC/DC" and "ac dc" both become "acdc", so case and punctuation
            // variants share one cache entry.
            val key = "cover-v2:${request.artist.normalize()}:${request.title.normalize()}:${request.album.normalize()}"
            if (!force) store.cache(key)?.let { cached ->
                val miss = cached.optBoolean("miss")
                // The age must fall in 0..900000 ms. A miss from ten minutes ago short-circuits,
                // but a negative age from a clock moved backwards does not.
                if (miss && System.currentTimeMillis() - cached.optLong("at") in 0..15 * 60_000L) {
                    return@withContext null
                }
                // A cached path is reused only while the file still exists. Otherwise the lookup
                // falls through to a fresh search.
                cached.optString("path").takeIf { it.isNotBlank() }?.let { Paths.get(it) }
                    ?.takeIf(Files::isRegularFile)
                    ?.let { return@withContext AlbumCover(it, cached.optString("album"), cached.optString("source")) }
            }
            // The default order is QQ, then iTunes, then Kugou, and the first usable result wins.
            val sources = catalogSources ?: listOf<suspend (SongRequest) -> MetadataEnricher.OnlineSearchResult?>({ searchQq(it) }, { lookup.searchItunes(it.title, it.artist) }, { lookup.searchKugou(it.title, it.artist) })
            var attempted = false
            for (source in sources) {
                currentCoroutineContext().ensureActive()
                // A failing or non-matching source counts as no result. Cancellation is rethrown
                // so that the coroutine still stops.
                val result = try {
                    source(request)?.takeIf { matches(request, it) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                } ?: continue
                val url = result.artworkUrl?.takeIf(String::isNotBlank) ?: continue
                val album = result.album.orEmpty()
                // A blank album falls back to the title. Artist "A" with no album and title "Song"
                // hashes "a:song".
                val albumKey = MusicJsonStore.hash("${request.artist.normalize()}:${album.normalize().ifBlank { request.title.normalize() }}")
                val artKey = albumKey
                val output = directory.resolve("$artKey.cover")
                // This is set as soon as a matching URL is found, so a failed download does not
                // record a miss and the song is retried on the next call.
                attempted = true
                val path = try {
                    // An existing file for this album is reused unless force is set.
                    if (!force && Files.isRegularFile(output)) output.toString()
                    else if (saveArtwork != null) saveArtwork.invoke(artKey, url)
                    else lookup.downloadAndSaveArtwork(artKey, url)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                // Checked again before writing, so a cancelled lookup stores no cache entry.
                currentCoroutineContext().ensureActive()
                path?.let {
                    store.cache(key, JSONObject().put("path", it).put("album", album).put("source", result.source))
                    return@withContext AlbumCover(Paths.get(it), album, result.source)
                }
            }
            // Remember the miss briefly only when no source offered a usable cover.
            if (!attempted) {
                store.cache(key, JSONObject().put("miss", true).put("at", System.currentTimeMillis()))
            }
            null
        }

    /** Searches the QQ Music catalog for the song. */
    private fun searchQq(song: SongRequest): MetadataEnricher.OnlineSearchResult? = runCatching {
        val query = URLEncoder.encode("${song.title} ${song.artist}", "UTF-8")
        val connection = (URI("https://c.y.qq.com/soso/fcgi-bin/client_search_cp?w=$query&format=json&p=1&n=10").toURL().openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so any reply other than 200 yields null.
            connectTimeout = 6000; readTimeout = 8000; instanceFollowRedirects = false
            setRequestProperty("User-Agent", "Mozilla/5.0 Resonance")
            setRequestProperty("Referer", "https://y.qq.com/")
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
            // Reading one byte past the limit detects oversized bodies. The require then throws,
            // and runCatching turns that into null.
            val bytes = connection.inputStream.use { it.readUpTo(1_000_001) }
            require(bytes.size <= 1_000_000) { "专辑目录响应过大" }
            parseQqCatalog(bytes.toString(Charsets.UTF_8), song)
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    internal fun parseQqCatalog(raw: String, song: SongRequest): MetadataEnricher.OnlineSearchResult? {
        val root = JSONObject(raw)
        // The search succeeded only when the response's code field is 0.
        if (root.optInt("code", -1) != 0) return null
        val list = root.optJSONObject("data")?.optJSONObject("song")?.optJSONArray("list") ?: return null
        val candidates = buildList {
            for (i in 0 until list.length()) {
                val item = list.optJSONObject(i) ?: continue
                val singers = item.optJSONArray("singer") ?: continue
                // Singer names are joined with " / ", which is the separator that matches splits
                // on.
                val artist = buildList { for (n in 0 until singers.length()) singers.optJSONObject(n)?.optString("name")?.let(::add) }.joinToString(" / ")
                val mid = item.optString("albummid")
                // The mid is inserted into the image URL, so items whose mid is not 10–32
                // alphanumerics are skipped.
                if (!QQ_ALBUM_MID.matches(mid)) continue
                MetadataEnricher.OnlineSearchResult(
                    item.optString("songname"), artist, item.optString("albumname"),
                    "https://y.gtimg.cn/music/photo_new/T002R800x800M000$mid.jpg", "QQ音乐目录",
                ).takeIf { matches(song, it) }?.let(::add)
            }
        }
        // Prefer the album named in the song metadata, then non-compilation albums, then compilations.
        return candidates.maxByOrNull { result ->
            val album = result.album.orEmpty()
            // The ranks are 2 for the requested album, 0 for a compilation and 1 otherwise.
            // maxByOrNull keeps the first of equal ranks, so catalog order breaks ties.
            when {
                song.album.normalize().isNotBlank() && album.normalize() == song.album.normalize() -> 2
                album.contains(COMPILATION_TITLE) -> 0
                else -> 1
            }
        }
    }

    internal fun matches(song: SongRequest, result: MetadataEnricher.OnlineSearchResult): Boolean {
        // The normalized title must match exactly; at least one credited artist must also match.
        if (song.title.normalize() != result.title.orEmpty().normalize()) return false
        val expected = song.artist.normalize(); val actual = result.artist.orEmpty()
        // A blank requested artist never matches, so songs without an artist get no cover.
        return expected.isNotBlank() && (actual.normalize() == expected || actual.split(" / ").any { it.normalize() == expected })
    }
    /**
     * Lowercases and keeps only letters and digits, so "Hello, World!" becomes "helloworld".
     */
    private fun String.normalize() = lowercase().filter(Char::isLetterOrDigit)
    private companion object {
        val QQ_ALBUM_MID = Regex("[A-Za-z0-9]{10,32}")
        // The match ignores case and finds these phrases anywhere in the album name.
        val COMPILATION_TITLE = Regex("(?i)greatest hits|the best of|精选|合辑|合集|金曲")
    }
}
