/*
 * Provides pure helpers over Track lists: parsing duration text into seconds, filtering and
 * sorting the library view, and building new play queues for play-next, removal and reordering.
 * None of them changes its input. Each returns either a new list or the same list unchanged.
 * Duration parsing supplies the keys for both duration sorts.
 */
package com.velvonor.player.model

fun durationTextToSeconds(text: String): Int {
    // Any non-numeric part, including an empty one, makes the whole function return 0 through the
    // non-local return, so "3:0x" and "" both give 0.
    val parts = text.trim().split(':').map { it.toIntOrNull() ?: return 0 }
    return when (parts.size) {
        1 -> parts[0]
        2 -> parts[0] * 60 + parts[1]
        // Example: "1:02:05" gives 3600 + 120 + 5 = 3725. Four or more parts give 0, and a
        // negative total is clamped to 0.
        3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
        else -> 0
    }.coerceAtLeast(0)
}

fun filterAndSortTracks(
    tracks: List<Track>,
    sortOption: TrackSortOption = TrackSortOption.Default,
    filterOption: TrackFilterOption = TrackFilterOption.All,
    filterQuery: String = ""
): List<Track> {
    // The query is a case-insensitive substring match on title, artist or album, and any one match
    // keeps the track. A blank query skips this step entirely.
    val queryFiltered = if (filterQuery.isBlank()) tracks else tracks.filter { track ->
        val query = filterQuery.trim().lowercase()
        track.title.lowercase().contains(query) ||
            track.artist.lowercase().contains(query) ||
            track.album.lowercase().contains(query)
    }
    val optionFiltered = when (filterOption) {
        TrackFilterOption.All -> queryFiltered
        // Lossless means a flac mime type or a title ending in .flac. HighQuality keeps exactly
        // the tracks that fail this same test.
        TrackFilterOption.Lossless -> queryFiltered.filter { track ->
            track.mimeType.contains("flac", ignoreCase = true) ||
                track.title.endsWith(".flac", ignoreCase = true)
        }
        TrackFilterOption.HighQuality -> queryFiltered.filter { track ->
        !(track.mimeType.contains("flac", ignoreCase = true) ||
            track.title.endsWith(".flac", ignoreCase = true))
        }
        TrackFilterOption.MissingCover -> queryFiltered.filter { it.isMissingCover }
        TrackFilterOption.MissingLyrics -> queryFiltered
        TrackFilterOption.MissingMetadata -> queryFiltered.filter { track ->
            track.isMissingArtist || track.isMissingAlbum
        }
    }
    // Default keeps the filtered order. The sorts are stable, so tracks with equal keys also keep
    // that order.
    return when (sortOption) {
        TrackSortOption.Default -> optionFiltered
        TrackSortOption.Title -> optionFiltered.sortedWith(
            compareBy(String.CASE_INSENSITIVE_ORDER) { track: Track -> track.title }
        )
        TrackSortOption.Artist -> optionFiltered.sortedWith(
            compareBy(String.CASE_INSENSITIVE_ORDER) { track: Track -> track.artist.ifBlank { "zzz" } }
        )
        TrackSortOption.Album -> optionFiltered.sortedWith(
            compareBy(String.CASE_INSENSITIVE_ORDER) { track: Track -> track.album.ifBlank { "zzz" } }
        )
        // Unparseable durations count as 0 seconds, so they come first in ascending order and last
        // in descending order.
        TrackSortOption.DurationAsc -> optionFiltered.sortedBy { durationTextToSeconds(it.durationText) }
        TrackSortOption.DurationDesc -> optionFiltered.sortedByDescending { durationTextToSeconds(it.durationText) }
    }
}

fun buildPlayNextQueue(
    currentQueue: List<Track>,
    currentTrack: Track?,
    nextTrack: Track
): List<Track> {
    // The queue is returned unchanged when the track has no source URI or is the one already
    // playing.
    if (nextTrack.sourceUri == null || currentTrack?.id == nextTrack.id) return currentQueue
    // Removing any existing copy first means the track is moved rather than duplicated.
    val filteredQueue = currentQueue.filterNot { it.id == nextTrack.id }.toMutableList()
    val currentIndex = currentTrack
        ?.let { current -> filteredQueue.indexOfFirst { it.id == current.id } }
        ?.takeIf { it >= 0 } ?: -1
    // If the current track is absent, -1 becomes insert position 0, the front. Example: for
    // [A,B,C] with B current, next A gives [B,A,C], and next C gives [A,B,C].
    val insertIndex = (currentIndex + 1).coerceIn(0, filteredQueue.size)
    filteredQueue.add(insertIndex, nextTrack)
    return filteredQueue
}

/**
 * Drops every entry with that id, not only the first one.
 */
fun buildRemoveFromQueue(
    currentQueue: List<Track>,
    trackToRemove: Track
): List<Track> = currentQueue.filterNot { it.id == trackToRemove.id }

fun buildReorderedQueue(
    currentQueue: List<Track>,
    fromIndex: Int,
    toIndex: Int
): List<Track> {
    var result = currentQueue
    // Out-of-range indices return the original list. Removal happens before insertion, so toIndex
    // counts positions in the shortened list: for [A,B,C], moving 0 to 2 gives [B,C,A].
    if (fromIndex in result.indices && toIndex in result.indices) {
        result = result.toMutableList()
        val moved = result.removeAt(fromIndex)
        result.add(toIndex, moved)
    }
    return result
}
