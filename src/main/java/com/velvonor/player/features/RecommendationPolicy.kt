/*
 * Shared matching helpers for recommendations. normalize builds comparison keys, and identity
 * joins the keys into the artist:title key used for deduplication and the recommendation history
 * lookup.
 */
package com.velvonor.player.features

import com.velvonor.player.model.RecommendationFeedback
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.Track

import java.text.Normalizer
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

import org.json.JSONObject

object RecommendationPolicy {
    /**
     * NFKC folds full-width forms, then the text is lowercased without locale rules and stripped
     * to letters and digits. "Ｔhe Band!" becomes "theband".
     */
    fun normalize(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFKC)
        .lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
    fun identity(title: String, artist: String): String = "${normalize(artist)}:${normalize(title)}"
    /**
     * Keeps the first track for each identity.
     */
    fun unique(tracks: List<Track>): List<Track> = tracks.distinctBy { identity(it.title, it.artist) }

    fun recentlyRecommended(history: JSONObject?, song: SongRequest, days: Int, now: Long): Boolean {
        // A null history, an absent key and a stored 0 all mean never recommended.
        val recommendedAt = history?.optLong(identity(song.title, song.artist), 0L) ?: 0L
        // days is clamped to 1..365, and a future timestamp counts as recent. With days 7, three
        // days ago is recent and eight days ago is not.
        return recommendedAt > 0L && (now < recommendedAt || now - recommendedAt < days.coerceIn(1, 365) * 86_400_000L)
    }

    /**
     * Prefers a liked item by the same artist, then a saved track by that artist, then generic
     * text naming the source.
     */
    fun reason(song: SongRequest, saved: List<Track>, source: String, feedback: Collection<RecommendationFeedback> = emptyList()): String =
        feedback.firstOrNull { it.vote == RecommendationVote.Like && normalize(it.artist) == normalize(song.artist) }?.let {
            "你为「${it.title}」点过赞，这首也来自 ${song.artist}。"
        } ?: saved.firstOrNull { normalize(it.artist) == normalize(song.artist) }?.let {
            "你保存过「${it.title}」，这首也来自 ${song.artist}。"
        } ?: "来自「$source」的候选，已排除曲库已有和近期推荐。"

    fun date(at: Long): String = Instant.ofEpochMilli(at).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate().toString()
}
