/*
 * Converts screenshot import drafts to and from JSON while enforcing size limits. encode checks
 * the draft against those limits. It then writes the id, the recognition text cut to 300
 * characters, each playlist with its tracks, and the optional selection set. decode reads the same
 * shape back and passes the result through encode as a validator, so any draft it returns is also
 * one encode accepts. A missing field, a wrong type or a broken limit makes decode return null
 * instead of throwing.
 */
package com.velvonor.player.features

import com.velvonor.player.model.ScreenshotImportDraft
import com.velvonor.player.model.ScreenshotPlaylistDraft
import com.velvonor.player.model.SongRequest
import org.json.JSONArray
import org.json.JSONObject

object ScreenshotDraftCodec {
    fun encode(draft: ScreenshotImportDraft): JSONObject {
        // Each failed require throws IllegalArgumentException, which decode's runCatching turns
        // into null.
        require(draft.id.isNotBlank() && draft.id.length <= 100)
        require(draft.playlists.size in 1..20)
        require(draft.playlists.all { playlist -> playlist.name.length <= 80 && playlist.tracks.size <= 300 && playlist.tracks.all { it.title.length <= 180 && it.artist.length <= 180 && it.album.length <= 180 } })
        // Selection keys are "playlistIndex:trackIndex" strings. With two playlists of 3 and 1
        // tracks, the valid keys are 0:0, 0:1, 0:2 and 1:0, so a key like 1:1 fails the check
        // below.
        val keys = draft.playlists.flatMapIndexed { playlistIndex, playlist ->
            playlist.tracks.indices.map { "$playlistIndex:$it" }
        }.toSet()
        // A null selection passes, and the "selected" key is then left out. An empty set also
        // passes and is written as an empty array.
        require(draft.selectedTracks == null || draft.selectedTracks.all(keys::contains))
        return JSONObject()
            .put("id", draft.id)
            .put("recognition", draft.recognition.take(300))
            .put("playlists", JSONArray(draft.playlists.map { playlist ->
                JSONObject().put("name", playlist.name)
                    .put("tracks", JSONArray(playlist.tracks.map { track ->
                        JSONObject().put("title", track.title).put("artist", track.artist).put("album", track.album)
                    }))
            }))
            .also { root -> draft.selectedTracks?.let { root.put("selected", JSONArray(it.toList())) } }
    }

    fun decode(json: JSONObject?): ScreenshotImportDraft? {
        if (json == null) return null
        // runCatching catches JSON lookup errors and the require failures from both this method
        // and encode, and maps them all to null.
        return runCatching {
            val playlistArray = json.getJSONArray("playlists")
            // The playlist and track count limits are checked early, before any draft objects are
            // built.
            require(playlistArray.length() in 1..20)
            // A missing recognition becomes an empty string, and a missing "selected" array leaves
            // selectedTracks null, which matches how encode omits it.
            ScreenshotImportDraft(
                id = json.getString("id"),
                playlists = (0 until playlistArray.length()).map { index ->
                    val playlist = playlistArray.getJSONObject(index)
                    val trackArray = playlist.getJSONArray("tracks")
                    require(trackArray.length() <= 300)
                    ScreenshotPlaylistDraft(
                        name = playlist.getString("name"),
                        tracks = (0 until trackArray.length()).map { trackIndex ->
                            val track = trackArray.getJSONObject(trackIndex)
                            // title and artist must be present, but a missing album decodes as an
                            // empty string through optString.
                            SongRequest(
                                title = track.getString("title"),
                                artist = track.getString("artist"),
                                album = track.optString("album")
                            )
                        }
                    )
                },
                recognition = json.optString("recognition"),
                selectedTracks = json.optJSONArray("selected")?.let { array ->
                    (0 until array.length()).map(array::getString).toSet()
                }
            // encode rejects drafts that break its limits
            ).also(::encode)
        }.getOrNull()
    }
}
