/*
 * Turns speech-recognition word timings into timed lyric lines, either by grouping the words
 * themselves or by mapping their timings onto existing lyric text. fromWords scans the words in
 * order, building one line in a buffer and flushing it on long pauses, long spans, length limits
 * or closing punctuation. align reduces both texts to lowercase letters and digits and aligns them
 * character by character with edit distance. It then gives each lyric line the start time of its
 * first matched word, and returns recognized.lines whenever the match is too weak or out of order.
 */
package com.velvonor.player.lyrics

import com.velvonor.player.model.LyricLine
import com.velvonor.player.model.Lyrics
import java.util.Locale

/** Converts ASR word timings into readable display lines. */
object AudioLyricAlignment {
    /** Groups word timings into lines by pause, line duration, line length and punctuation. */
    fun fromWords(words: List<SpeechWord>): List<LyricLine> {
        val result = mutableListOf<LyricLine>()
        val current = StringBuilder()
        var lineStart = 0L
        var previousEnd = 0L
        // flush adds the trimmed buffer as a line starting at lineStart only when it holds
        // non-blank text, then always empties it, so calling it twice in a row is harmless.
        fun flush() {
            if (current.isNotBlank()) result += LyricLine(lineStart, current.toString().trim())
            current.clear()
        }
        words.forEach { word ->
            val candidate = current.toString() + word.text
            // A candidate containing any code point in 0x3400..0x9fff is capped at 22 characters,
            // any other at 64.
            val maximum = if (candidate.any { it.code in 0x3400..0x9fff }) 22 else 64
            // A break needs a non-empty buffer; for example, after a word ending at 900 ms, a word
            // starting at 2000 ms leaves a 1100 ms gap and starts a new line.
            val shouldBreak = current.isNotEmpty() && (
                word.beginMs - previousEnd > 900 ||
                    word.beginMs - lineStart > 6_000 ||
                    current.length + word.text.length > maximum
                )
            if (shouldBreak) flush()
            // A new line takes its start from its first word; otherwise a space goes in only
            // between two ASCII letters, so "hello" and "world" give "hello world", while other
            // characters join directly. The length check above does not count this space.
            if (current.isEmpty()) lineStart = word.beginMs
            else if (current.last().isLetter() && current.last().code < 128 && word.text.firstOrNull()?.let { it.isLetter() && it.code < 128 } == true) {
                current.append(' ')
            }
            current.append(word.text)
            previousEnd = word.endMs
            // A word ending in one of these marks closes the line right after it is appended.
            if (word.text.lastOrNull() in listOf('。', '！', '？', '.', '!', '?', ';', '；')) flush()
        }
        // Emits the last partial line.
        flush()
        return result
    }
    /** Aligns ASR word timings back onto the displayed lyric text when the texts are sufficiently similar. */
    fun align(original: Lyrics?, recognized: SpeechRecognition): List<LyricLine> {
        // Blank lyric lines are dropped first, so they take no part in matching and do not appear
        // in the result.
        val lines = original?.lines?.filter { it.text.isNotBlank() }.orEmpty()
        if (lines.isEmpty() || recognized.words.isEmpty()) return recognized.lines

        val sourceUnits = lines.map { line ->
            line.text.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
        }
        val source = sourceUnits.joinToString("")
        val target = StringBuilder()
        val targetStarts = mutableListOf<Long>()
        // Every kept character of a word gets that word's start time, which keeps target and
        // targetStarts index-aligned.
        recognized.words.forEach { word ->
            val normalized = word.text.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
            normalized.forEach {
                target.append(it)
                targetStarts += word.beginMs
            }
        }
        // The size caps bound the move table to at most 5001 by 7001 bytes.
        if (source.isEmpty() || target.isEmpty() || source.length > 5_000 || target.length > 7_000) {
            return recognized.lines
        }

        // Edit distance kept as two rolling rows; only the chosen moves are stored in full.
        var previousCost = IntArray(target.length + 1) { it }
        // Move codes are 1 for diagonal (match or substitution), 2 for skipping a lyric character
        // and 3 for skipping a recognized character; ties prefer 1, then 2.
        val move = Array(source.length + 1) { ByteArray(target.length + 1) }
        for (sourceIndex in 1..source.length) {
            val currentCost = IntArray(target.length + 1)
            currentCost[0] = sourceIndex
            for (targetIndex in 1..target.length) {
                val diagonal = previousCost[targetIndex - 1] + if (source[sourceIndex - 1] == target[targetIndex - 1]) 0 else 1
                val up = previousCost[targetIndex] + 1
                val left = currentCost[targetIndex - 1] + 1
                currentCost[targetIndex] = minOf(diagonal, up, left)
                move[sourceIndex][targetIndex] = when {
                    currentCost[targetIndex] == diagonal -> 1
                    currentCost[targetIndex] == up -> 2
                    else -> 3
                }
            }
            previousCost = currentCost
        }

        val timestampByCharacter = IntArray(source.length) { -1 }
        var sourceIndex = source.length
        var targetIndex = target.length
        // Backtracking starts at the last cell; only diagonal steps over equal characters record a
        // target index, while substitutions and skips leave -1.
        while (sourceIndex > 0 && targetIndex > 0) {
            when (move[sourceIndex][targetIndex]) {
                1.toByte() -> {
                    if (source[sourceIndex - 1] == target[targetIndex - 1]) {
                        timestampByCharacter[sourceIndex - 1] = targetIndex - 1
                    }
                    sourceIndex--
                    targetIndex--
                }
                2.toByte() -> sourceIndex--
                else -> targetIndex--
            }
        }
        // Below 70% matched lyric characters, for example 69 of 100, the recognized lines are
        // returned.
        if (timestampByCharacter.count { it >= 0 }.toDouble() / source.length < 0.70) {
            return recognized.lines
        }

        val aligned = mutableListOf<LyricLine>()
        var cursor = 0
        lines.forEachIndexed { index, line ->
            val matches = timestampByCharacter.slice(
                cursor until cursor + sourceUnits[index].length
            )
            cursor += sourceUnits[index].length
            // A line with no matched character, including a line with no letters or digits, makes
            // the whole alignment fall back.
            val first = matches.firstOrNull { it >= 0 } ?: return recognized.lines
            // At least half of a line's characters, rounded up, must match, so 3 of 5.
            if (matches.count { it >= 0 } < (sourceUnits[index].length + 1) / 2) {
                return recognized.lines
            }
            aligned += line.copy(timestampMs = targetStarts[first])
        }
        // Start times that go backwards between consecutive lines also cause a fall back.
        return aligned.takeIf { lines -> lines.zipWithNext().all { (left, right) -> left.timestampMs!! <= right.timestampMs!! } }
            ?: recognized.lines
    }
}
