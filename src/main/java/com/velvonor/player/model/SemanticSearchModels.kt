/*
 * Ranks local tracks against a parsed search intent by matching its terms against each track's
 * title, artist and album text. When a BPM range is present, it also checks a BPM map keyed by
 * track id. Only tracks that pass both checks are scored and returned, highest confidence first.
 */
package com.velvonor.player.model

fun matchLocalSemanticTracks(
    intent: SemanticSearchQueryIntent,
    tracks: List<Track>,
    bpms: Map<String, Int>,
): List<SemanticTrackMatch> {
    val matches = mutableListOf<SemanticTrackMatch>()
    for (track in tracks) {
        val haystack = buildString {
            append(track.title)
            append(' ')
            append(track.artist)
            append(' ')
            append(track.album)
        }.lowercase()
        val bpm = bpms[track.id]
        // With a BPM range set, a track missing from bpms is dropped, so bpm is non-null wherever
        // the range is used below.
        val bpmMatched = intent.bpmRange == null || bpm != null && intent.bpmRange.contains(bpm)
        if (!bpmMatched) continue
        // Keywords, artists and genres must all appear; moods and scenes only add to the score.
        val requiredTerms = (intent.keywords + intent.artists + intent.genres).distinct()
        val matchedRequired = requiredTerms.all { term -> haystack.contains(term.lowercase()) }
        if (!matchedRequired) continue
        val matchedTerms = (intent.keywords + intent.artists + intent.genres + intent.moods + intent.scenes)
            .distinct()
            .filter { term -> haystack.contains(term.lowercase()) }
        if (matchedTerms.isEmpty() && intent.bpmRange == null) continue
        val reasons = buildList {
            matchedTerms.forEach { add("匹配：$it") }
            if (intent.bpmRange != null) {
                add("约 $bpm BPM · 本地估算")
            }
        }
        // Example: two matched terms plus a BPM range score 25*2+30 = 80.
        val score = 25f * matchedTerms.size + if (intent.bpmRange != null) 30f else 0f
        matches += SemanticTrackMatch(
            track = track,
            title = track.title,
            artist = track.artist,
            album = track.album,
            reason = reasons.joinToString(" · "),
            confidence = score,
            isLocal = true,
        )
    }
    return matches.sortedByDescending { it.confidence }
}
