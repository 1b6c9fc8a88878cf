/*
 * Stores a comment for a track, then sets the controller's message; a blank comment reports
 * deletion, otherwise saving.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices

suspend fun MusicAssistantServices.saveRecommendationComment(track: Track, commentValue: String, feature: MusicFeatureController) {
    saveRecommendationComment(track, commentValue)
    feature.message = if (commentValue.isBlank()) "评论已删除" else "评论已保存，下次推荐会参考"
}
