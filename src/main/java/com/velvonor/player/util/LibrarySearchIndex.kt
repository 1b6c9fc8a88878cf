package com.velvonor.player.util

import com.velvonor.player.model.Track
import net.sourceforge.pinyin4j.PinyinHelper

/**
 * The library's tracks with their title, artist and album, and the pinyin initials of each (苏槿 →
 * sj), lowercased once, so each search only scans the prepared text. A track matches when every
 * whitespace-separated term of the query appears in that text, ignoring case; tracks whose title
 * holds the whole query come first, otherwise library order is kept.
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
            LibrarySearchIndex(tracks.map { it to listOf(it.title, it.artist, it.album).let { f -> f + f.map(::initials) }.joinToString("\n").lowercase() })

        /** Each Chinese character's pinyin initial, one line per combination of its readings' initials (长亭 → zt, ct), at most 16 lines; other characters as they are. */
        private fun initials(text: String) = text.fold(listOf("")) { lines, c ->
            val letters = PinyinHelper.toHanyuPinyinStringArray(c)?.map { it.first() }?.distinct() ?: listOf(c)
            lines.flatMap { line -> letters.map { line + it } }.take(16)
        }.joinToString("\n")
    }
}
