/*
 * Records a song by title, artist and album, with the time it was recommended.
 */
package com.velvonor.player.model

data class RecommendationHistoryItem(
    val title: String,
    val artist: String,
    val album: String = "",
    val recommendedAt: Long = 0L,
)
