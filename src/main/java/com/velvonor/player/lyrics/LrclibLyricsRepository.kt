package com.velvonor.player.lyrics

import com.velvonor.player.model.LyricLine

fun parseLrc(raw: String): List<LyricLine> {
    if (raw.isBlank()) return emptyList()
    // Accepts [m:ss], [mm:ss.xx] and [mmm:ss:xxx] tags.
    val tag = Regex("""\[(\d{1,3}):(\d{2})(?:[.:](\d{1,3}))?]""")
    return raw.lineSequence()
        .flatMap { line ->
            val marks = tag.findAll(line).toList()
            if (marks.isEmpty()) return@flatMap emptySequence()
            val text = line.replace(tag, "").trim()
            if (text.isEmpty()) return@flatMap emptySequence()
            // Several tags on one line give one entry each, all with the same text.
            marks.asSequence().map { match ->
                val minutes = match.groupValues[1].toLong()
                val seconds = match.groupValues[2].toLong()
                // Fraction digits are read as milliseconds: .5 gives 500, .45 gives 450, none
                // gives 0, so [01:02.5] is 62500.
                val fraction = match.groupValues[3]
                    .padEnd(3, '0')
                    .take(3)
                    .toLongOrNull() ?: 0L
                LyricLine(minutes * 60_000L + seconds * 1_000L + fraction, text)
            }
        }
        .sortedBy { it.timestampMs }
        .distinctBy { it.timestampMs to it.text }
        .toList()
}

/** A timeline is usable when it has at least two distinct non-negative timestamps
 * and, for a known duration, its last timestamp lies no more than 8 seconds past the end. */
fun usableTimeline(lines: List<LyricLine>, seconds: Int): Boolean {
    val timestamps = lines.mapNotNull { it.timestampMs }
    if (timestamps.distinct().size < 2) return false
    if (timestamps.any { it < 0L }) return false
    // last() is taken as the latest time, so lines must be in time order, as parseLrc returns
    // them.
    return seconds <= 0 || timestamps.last() <= seconds * 1_000L + 8_000L
}
