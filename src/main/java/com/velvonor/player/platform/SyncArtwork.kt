/*
 * Fills in missing artwork by borrowing it from catalog tracks. A track with the same id is tried
 * first. Otherwise the single artwork shared by catalog tracks of the same artist and album is
 * used. Tracks that already have artwork are left unchanged.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track

fun tracksWithPlaylistArtwork(tracks: List<Track>, playlists: List<Playlist>): List<Track> {
    val catalogTracks = tracks + playlists.flatMap { it.tracks }
    val artworkById = catalogTracks
        .asSequence()
        .filter { !it.artworkPath.isNullOrBlank() }
        .associateBy(Track::id)
    // Only catalog-typed tracks, album-artwork paths and one remote prefix count for album
    // matches. An album whose tracks carry more than one distinct path maps to null.
    val artworkByAlbum = catalogTracks
        .filter {
            it.artworkPath.orEmpty().let { path ->
                path.isNotBlank() && albumKey(it) != null && (
                    it.mimeType == "application/x-resonance-catalog" ||
                        path.replace('\\', '/').contains("/album-artwork/") ||
                        path.startsWith("https://y.gtimg.cn/music/")
                    )
            }
        }
        .groupBy(::albumKey)
        .mapValues { (_, albumTracks) -> albumTracks.distinctBy(Track::artworkPath).singleOrNull() }
    return tracks.map { track ->
        val artwork = artworkById[track.id]
            ?: albumKey(track)?.let(artworkByAlbum::get)
        if (track.artworkPath.isNullOrBlank() && artwork != null) track.copy(
            artworkSeed = artwork.artworkSeed,
            artworkPath = artwork.artworkPath,
        ) else track
    }
}

private fun albumKey(track: Track): String? {
    // Placeholder albums, missing albums and blank artists give no key. For example, "AC/DC" with
    // "Back In Black" gives "acdc:backinblack".
    if (track.isMissingAlbum || track.album in setOf("单曲", "B 站音乐", "本地音乐") || track.artist.isBlank()) return null
    fun normalized(value: String) = value.lowercase().filter(Char::isLetterOrDigit)
    return "${normalized(track.artist)}:${normalized(track.album)}"
}
