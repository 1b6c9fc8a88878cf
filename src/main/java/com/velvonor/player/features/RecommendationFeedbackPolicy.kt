/*
 * Turns feedback on recommended songs into recommendation inputs. commentSignals reads a positive
 * or negative sign for each known tag from free-text comments. seeds merges saved tracks, votes
 * and those signs into up to four search seeds. score rates one candidate song against every
 * feedback item. summary writes the newest feedback as JSON. Artist and album matching always goes
 * through RecommendationPolicy.normalize.
 */
package com.velvonor.player.features

import com.velvonor.player.model.RecommendationFeedback
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.Track

import org.json.JSONArray
import org.json.JSONObject

object RecommendationFeedbackPolicy {
    private val tags = listOf("抒情", "轻快", "摇滚", "民谣", "电子", "爵士", "古典", "纯音乐", "钢琴", "吉他", "粤语", "日语", "英语", "说唱")

    // Maps each tag mentioned in the comment to +1, or to -1 when a negating phrase shortly precedes its last mention.
    internal fun commentSignals(comment: String) = tags.mapNotNull { tag ->
        val index = comment.lastIndexOf(tag)
        if (index < 0) return@mapNotNull null
        // The window is the ten characters before the last mention, clipped at the string start.
        // The regex needs the negation followed by at most six non-punctuation characters up to
        // the tag, so a clause break cancels it.
        val before = comment.substring((index - 10).coerceAtLeast(0), index)
        tag to if (Regex("(?:不喜欢|不想|不要|不爱|讨厌|太|少来|少推|别|不是)[^，。！？,;；]{0,6}$").containsMatchIn(before)) -1 else 1
    }.toMap()

    // Picks up to four seeds: the top weighted artists, with one slot for the best liked tag when there is one.
    fun seeds(saved: List<Track>, feedback: Collection<RecommendationFeedback>): List<String> {
        // Keyed by normalized name. The stored display name is whichever spelling was added last.
        // Insertion order decides ties, because the later sorts are stable.
        val weights = linkedMapOf<String, Pair<String, Int>>()
        fun add(name: String, weight: Int) {
            val key = RecommendationPolicy.normalize(name)
            if (key.isNotBlank()) weights[key] = name to (weights[key]?.second ?: 0) + weight
        }
        // Duplicate saved tracks count once: a favorite adds 8 and any other track adds 4.
        RecommendationPolicy.unique(saved).forEach { add(it.artist, if (it.isFavorite) 8 else 4) }
        val avoid = listOf("难听", "不好听", "不喜欢", "太吵", "不想再听")
        feedback.sortedByDescending { it.updatedAt }.forEach {
            // An avoid phrase gives -2 and overrides the +1 for any other non-blank comment. So a
            // Dislike with an avoid phrase adds -7, and a Like with a plain comment adds 4.
            val comment = if (avoid.any(it.comment::contains)) -2 else if (it.comment.isNotBlank()) 1 else 0
            add(it.artist, (if (it.vote == RecommendationVote.Like) 3 else if (it.vote == RecommendationVote.Dislike) -5 else 0) + comment)
        }
        // Sums the signs per tag across all comments and keeps tags with positive totals,
        // strongest first.
        val likedTags = feedback.flatMap { commentSignals(it.comment).entries }.groupBy({ it.key }, { it.value }).mapValues { it.value.sum() }.filterValues { it > 0 }
            .entries.sortedByDescending { it.value }.map { it.key }
        // Only a liked tag shrinks the artists to three. The appended full artist list refills a
        // slot when distinct drops a tag that equals an artist name.
        return (weights.values.filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
            .take(if (likedTags.isEmpty()) 4 else 3) + likedTags.take(1) + weights.values.filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first })
            .distinct().take(4)
    }

    /**
     * Example: a Like on the same artist and album, with a comment liking a tag found in the
     * title, scores 3+2+3 = 8.
     */
    fun score(song: SongRequest, feedback: Collection<RecommendationFeedback>): Int {
        val artist = RecommendationPolicy.normalize(song.artist)
        val album = RecommendationPolicy.normalize(song.album)
        val searchable = "${song.title} ${song.artist} ${song.album}"
        return feedback.sumOf { item ->
            val matchesArtist = RecommendationPolicy.normalize(item.artist) == artist
            // An album match also requires an artist match and a non-blank candidate album.
            val matchesAlbum = matchesArtist && album.isNotBlank() && RecommendationPolicy.normalize(item.album) == album
            val vote = when (item.vote) {
                RecommendationVote.Like -> (if (matchesArtist) 3 else 0) + (if (matchesAlbum) 2 else 0)
                RecommendationVote.Dislike -> (if (matchesArtist) -4 else 0) + (if (matchesAlbum) -3 else 0)
                else -> 0
            }
            // Tags are matched against the raw, unnormalized title, artist and album text.
            vote + commentSignals(item.comment).entries.sumOf { if (searchable.contains(it.key)) it.value * 3 else 0 }
        }
    }

    /**
     * Takes the newest 24 items, with title and artist cut to 180 characters and comment to 160.
     */
    fun summary(feedback: Collection<RecommendationFeedback>): String = JSONArray(feedback.sortedByDescending { it.updatedAt }.take(24).map {
        JSONObject().put("title", it.title.take(180)).put("artist", it.artist.take(180)).put("vote", it.vote.name).put("comment", it.comment.take(160))
    }).toString()
}
