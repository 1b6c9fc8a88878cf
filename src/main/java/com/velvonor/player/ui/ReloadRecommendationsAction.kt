/*
 * Suspending callback that runs assistant.recommend(true) and calls feature.onReload only after
 * that call completes.
 */
package com.velvonor.player.ui

import com.velvonor.player.platform.MusicAssistantServices

internal class ReloadRecommendationsAction(
    private val assistant: MusicAssistantServices,
    private val feature: MusicFeatureController,
) : suspend () -> Unit {
    override suspend fun invoke() {
        assistant.recommend(true)
        feature.onReload()
    }
}
