/*
 * Searches two public song catalogues over HTTP for candidates matching a requested song, widening
 * the search term step by step. search moves the work onto the IO dispatcher and caps the whole
 * lookup at 18 seconds. lookup tries each term from terms against each source in turn, adds the
 * results that parse builds, and stops early once any collected result matches the request. parse
 * reads both response shapes into SongRequest values.
 */
package com.velvonor.player.media

import com.velvonor.player.io.readUpTo
import com.velvonor.player.model.SongRequest
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

class PublicSongMetadataLookup : SongMetadataLookup {
    override suspend fun search(song: SongRequest): List<SongRequest> = withContext(Dispatchers.IO) {
        // On timeout withTimeoutOrNull yields null, so suggestions gathered so far are dropped and
        // an empty list is returned.
        withTimeoutOrNull(18_000) { lookup(song) }.orEmpty()
    }

    private suspend fun lookup(song: SongRequest): List<SongRequest> {
        val suggestions = mutableListOf<SongRequest>()
        // At most three terms times two sources gives six requests, with qq always tried before
        // itunes for each term.
        for (term in terms(song)) {
            for (source in listOf("qq", "itunes")) {
                val url = if (source == "qq") {
                    "https://c.y.qq.com/soso/fcgi-bin/client_search_cp?" +
                        "w=${URLEncoder.encode(term, "UTF-8")}&format=json&p=1&n=30"
                } else {
                    "https://itunes.apple.com/search?term=${URLEncoder.encode(term, "UTF-8")}&entity=song&limit=50"
                }
                currentCoroutineContext().ensureActive()
                val connection = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6_000
                    readTimeout = 8_000
                    // A redirect response is not followed, so it fails the HTTP_OK check below and
                    // that source is skipped.
                    instanceFollowRedirects = false
                    setRequestProperty("User-Agent", "Mozilla/5.0 Resonance")
                    if (source == "qq") setRequestProperty("Referer", "https://y.qq.com/")
                }
                // Disconnects the connection once cancelled, so a blocked read does not outlive the lookup.
                val abortConnection = CoroutineScope(currentCoroutineContext()).launch {
                    try {
                        awaitCancellation()
                    } finally {
                        connection.disconnect()
                    }
                }
                try {
                    // The continue still runs the finally block, so the watcher is cancelled and
                    // the connection closed before the next source.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) continue
                    // Reading one byte past the limit lets require reject bodies over 1,000,000
                    // bytes; that exception, like a JSON parse error, is swallowed below and the
                    // response is discarded.
                    val raw = connection.inputStream.use { it.readUpTo(1_000_001) }
                    require(raw.size <= 1_000_000); suggestions += parse(String(raw, Charsets.UTF_8))
                    if (suggestions.any { SongIdentityResolver.matches(song, it) }) return suggestions
                } catch (error: CancellationException) {
                    throw error
                } catch (ignored: Exception) {
                } finally {
                    // The watcher is a child of the current job and never finishes on its own, so
                    // the enclosing scope would wait on it forever without this cancel.
                    abortConnection.cancel()
                    connection.disconnect()
                }
            }
        }
        return suggestions
    }

    companion object {
        /**
         * Builds the search terms. For a prefixed title "Blue Sky" and artist "Ann" it gives "Blue
         * Sky Ann", "Blue Ann" and "Ann". A one-word title "Hello" broadens to "Hell". Blank and
         * duplicate terms are removed.
         */
        internal fun terms(song: SongRequest): List<String> {
            val title = SongIdentityResolver.prefix(song.title)
            val artist = SongIdentityResolver.prefix(song.artist)
            val broadenedTitle = when {
                title.contains(' ') -> title.substringBeforeLast(' ').trim()
                title.length > 3 -> title.dropLast(1)
                else -> title
            }
            return listOf("$title $artist", "$broadenedTitle $artist", artist)
                .filter { it.isNotBlank() }
                .distinct()
        }

        internal fun parse(raw: String): List<SongRequest> {
            val root = JSONObject(raw)
            // iTunes responses carry a top-level results array and QQ responses carry
            // data.song.list. Any other shape gives an empty list, and text that is not a JSON
            // object throws.
            val items: JSONArray = root.optJSONArray("results") ?: root.optJSONObject("data")
                ?.optJSONObject("song")?.optJSONArray("list") ?: return emptyList()
            return buildList {
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    val singerArray = item.optJSONArray("singer")
                    // QQ singer names are joined with " / ". An empty singer array gives an empty
                    // artist, because artistName is used only when the array is absent.
                    val artist = singerArray?.let { artists ->
                        buildList { for (j in 0 until artists.length()) artists.optJSONObject(j)?.optString("name")?.let(::add) }
                            .joinToString(" / ")
                    } ?: item.optString("artistName")
                    // Each field falls back from the iTunes key to the QQ key, and then to an
                    // empty string.
                    add(SongRequest(
                        title = clean(item.optString("trackName", item.optString("songname"))),
                        artist = clean(artist),
                        album = clean(item.optString("collectionName", item.optString("albumname")))
                    ))
                }
            }
        }
        /**
         * Removes tag-like markup and decodes only &amp;. For example, "<em>Rain</em> &amp; Sun"
         * becomes "Rain & Sun".
         */
        private fun clean(value: String) = value.replace(Regex("<[^>]*>"), "").replace("&amp;", "&").trim()
    }
}
