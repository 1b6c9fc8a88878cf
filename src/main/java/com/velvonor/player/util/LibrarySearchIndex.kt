package com.velvonor.player.util

import com.velvonor.player.model.Track

/**
 * The library's tracks with their title, artist and album lowercased once, so each search only
 * scans the prepared text. A track matches when every whitespace-separated term of the query
 * appears in its title, artist or album, ignoring case; tracks whose title holds the whole query
 * come first, otherwise library order is kept.
 */
class LibrarySearchIndex private constructor(private val entries: List<Pair<Track, String>>) {
    fun search(query: String): List<Track> {
        val needle = query.trim().lowercase()
        val terms = needle.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (terms.isEmpty()) return emptyList()
        return entries.filter { (_, text) -> terms.all { it in text } }
            .map { it.first }
            .sortedByDescending { it.title.lowercase().contains(needle) }
    }

    companion object {
        fun build(tracks: List<Track>): LibrarySearchIndex =
            LibrarySearchIndex(tracks.map { it to "${it.title}\n${it.artist}\n${it.album}".lowercase() })
    }
}
