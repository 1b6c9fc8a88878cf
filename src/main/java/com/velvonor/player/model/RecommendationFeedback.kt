/*
 * Pairs a song's title, artist and album with a vote, a comment and an update time; the vote
 * starts as Neutral.
 */
package com.velvonor.player.model

data class RecommendationFeedback(
    val title: String,
    val artist: String,
    val album: String = "",
    val vote: RecommendationVote = RecommendationVote.Neutral,
    val comment: String = "",
    val updatedAt: Long = 0L,
)
