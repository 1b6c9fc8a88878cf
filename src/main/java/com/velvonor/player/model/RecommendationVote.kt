/*
 * Three vote states; RecommendationFeedback uses Neutral as its default vote.
 */
package com.velvonor.player.model

enum class RecommendationVote {
    Neutral,
    Like,
    Dislike,
}
