/*
 * Sorts song requests by feedback score, highest first. Each comparison scores both requests
 * against all feedback values and passes the scores in reversed order.
 */
package com.velvonor.player.features

import com.velvonor.player.model.RecommendationFeedback
import com.velvonor.player.model.SongRequest
import kotlin.comparisons.compareValues

class RecommendationScoreDescending(private val feedback: Map<String, RecommendationFeedback>) : Comparator<SongRequest> {
    override fun compare(first: SongRequest, second: SongRequest): Int = compareValues(
        RecommendationFeedbackPolicy.score(second, feedback.values),
        RecommendationFeedbackPolicy.score(first, feedback.values)
    )
}
