/*
 * Relinks missing tracks to replacement audio files. matchAudioRelinks pairs missing tracks with
 * candidates by file name and keeps only one-to-one pairs. prepareAudioRelinkUpdates then rechecks
 * each pair against the current library and returns copies with the new source, plus one error
 * message per failed track.
 */
package com.velvonor.player.model

import java.net.URLDecoder
import java.util.concurrent.CancellationException

internal fun prepareAudioRelinkUpdates(
    matches: List<AudioRelinkMatch>,
    currentTracks: List<Track>,
    available: (Track) -> Boolean,
    checkActive: () -> Unit = {},
): Pair<List<Track>, List<String>> {
    // Lookup by id, so each match is checked against the track's current library state rather than
    // the snapshot held in the match.
    val currentById = currentTracks.associateBy(Track::id)
    val updated = mutableListOf<Track>()
    val errors = mutableListOf<String>()

    // Deduplicating by track id gives each track at most one update or error; checkActive is
    // called before every match.
    for (match in matches.distinctBy { it.track.id }) {
        checkActive()
        try {
            val current = currentById[match.track.id]
                ?: error("歌曲已移出曲库")
            // Rejects the match if the stored source differs from the matched one, or if the
            // current file is readable again.
            if (current.sourceUri != match.track.sourceUri || available(current)) {
                error("音频来源已变化，请重新扫描")
            }
            val candidateTrack = current.copy(
                sourceUri = match.candidate.sourceUri,
            )
            if (!available(candidateTrack)) error("新文件已不可读取")
            updated += candidateTrack
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errors += "${match.track.title}：${error.message}"
        }
    }
    return updated to errors
}

internal fun matchAudioRelinks(
    missing: List<Track>,
    candidates: List<AudioRelinkCandidate>,
): List<AudioRelinkMatch> {
    // Extracts the lowercased file name from a possibly URL-encoded path or URI.
    fun name(value: String): String {
        val decoded = runCatching {
            // Escaping "+" first keeps a literal plus in a file name from decoding to a space;
            // undecodable input falls back to the raw value.
            URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
        }.getOrDefault(value)
        return decoded
            .replace('\\', '/')
            .substringBefore('?')
            .substringAfterLast('/')
            .substringAfterLast(':')
            .lowercase()
    }

    val candidatesByName = candidates
        .distinctBy(AudioRelinkCandidate::sourceUri)
        .groupBy { it.fileName.lowercase() }
    // A track matches only when exactly one distinct candidate shares its lowercased file name.
    val uniqueMatches = missing.mapNotNull { track ->
        val name = track.sourceUri?.let(::name).orEmpty()
        candidatesByName[name]
            ?.singleOrNull()
            ?.let { candidate -> AudioRelinkMatch(track, candidate) }
    }
    // Example: two missing tracks that both resolve to the same candidate give it a count of 2, so
    // both pairs are dropped.
    val usageCounts = uniqueMatches.groupingBy { it.candidate.sourceUri }.eachCount()
    return uniqueMatches.filter { usageCounts[it.candidate.sourceUri] == 1 }
}
