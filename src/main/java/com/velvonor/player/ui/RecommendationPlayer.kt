/*
 * Plays one track from an assistant message as a recommendation, and passes the message's whole
 * track list along with it.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.AssistantMusicContent
import com.velvonor.player.model.Track

internal class RecommendationPlayer(
    private val feature: MusicFeatureController,
    private val music: AssistantMusicContent,
) {
    operator fun invoke(track: Track) {
        feature.playRecommendation(track, music.tracks)
    }
}
