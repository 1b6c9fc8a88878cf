/*
 * Records one batch of track ids with a string-to-string reasons map and creation time.
 */
package com.velvonor.player.model

data class RecommendationBatch(
    val createdAt: Long = 0L,
    val trackIds: List<String> = emptyList(),
    val reasons: Map<String, String> = emptyMap(),
    val createdDate: String = "",
)
