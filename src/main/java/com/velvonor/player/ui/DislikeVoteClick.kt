/*
 * Click handler that toggles a track's dislike vote through the assistant services, launched via
 * the feature controller.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.RecommendationFeedback
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices

internal class DislikeVoteClick(
    private val feature: MusicFeatureController,
    private val assistant: MusicAssistantServices,
    private val track: Track,
    private val feedback: RecommendationFeedback?
) : () -> Unit {
    override fun invoke() {
        // An existing Dislike becomes Neutral, and any other vote, or null feedback, becomes
        // Dislike.
        feature.launch { assistant.setRecommendationVote(track, if (feedback?.vote == RecommendationVote.Dislike) RecommendationVote.Neutral else RecommendationVote.Dislike) }
    }
}
