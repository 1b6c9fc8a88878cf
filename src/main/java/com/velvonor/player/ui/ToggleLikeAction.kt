/*
 * Callback that flips a track's like vote on the assistant, inside a coroutine launched through
 * the controller.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices

internal class ToggleLikeAction(
    private val feature: MusicFeatureController,
    private val assistant: MusicAssistantServices,
    private val track: Track,
    private val vote: RecommendationVote,
) : () -> Unit {
    override fun invoke() {
        feature.launch {
            assistant.setRecommendationVote(
                track,
                if (vote == RecommendationVote.Like) RecommendationVote.Neutral else RecommendationVote.Like,
            )
        }
    }
}
