/*
 * Stores per-song recommendation feedback in the "recommendationFeedback" object of the root JSON,
 * keyed by RecommendationPolicy.identity of title and artist. read turns that object into a map.
 * write inserts, replaces or removes a single entry in place.
 */
package com.velvonor.player.features

import com.velvonor.player.model.RecommendationFeedback
import com.velvonor.player.model.RecommendationVote
import org.json.JSONObject

internal object RecommendationFeedbackCodec {
    fun read(root: JSONObject): Map<String, RecommendationFeedback> {
        val source = root.optJSONObject("recommendationFeedback") ?: return emptyMap()
        // The map key is recomputed from the stored title and artist, not taken from the JSON key.
        // If two stored entries yield the same identity, toMap keeps the one iterated last.
        return source.keys().asSequence().mapNotNull { identity ->
            val item = source.optJSONObject(identity) ?: return@mapNotNull null
            val title = item.optString("title")
            val artist = item.optString("artist")
            // Entries without a title or artist are dropped.
            if (title.isBlank() || artist.isBlank()) return@mapNotNull null
            RecommendationPolicy.identity(title, artist) to RecommendationFeedback(
                title = title,
                artist = artist,
                album = item.optString("album"),
                vote = RecommendationVote.entries.firstOrNull { it.name == item.optString("vote") }
                    ?: RecommendationVote.Neutral,
                comment = item.optString("comment").take(500),
                updatedAt = item.optLong("updatedAt"),
            )
        }.toMap()
    }

    fun write(root: JSONObject, feedback: RecommendationFeedback) {
        val output = root.optJSONObject("recommendationFeedback") ?: JSONObject()
        val key = RecommendationPolicy.identity(feedback.title, feedback.artist)
        // A Neutral vote with a blank comment carries no feedback, so its entry is removed rather
        // than stored. read then returns nothing for that song.
        if (feedback.vote == RecommendationVote.Neutral && feedback.comment.isBlank()) {
            output.remove(key)
        } else {
            output.put(
                key,
                JSONObject().put("title", feedback.title).put("artist", feedback.artist).put("album", feedback.album)
                    .put("vote", feedback.vote.name).put("comment", feedback.comment.take(500))
                    .put("updatedAt", feedback.updatedAt),
            )
        }
        // The object is put back so that a newly created one becomes part of the root.
        root.put("recommendationFeedback", output)
    }
}
