/*
 * Runs automatic recommendations every minute while conditions allow, reporting errors through the
 * feature controller's message instead of ending the loop.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.ui.MusicFeatureController

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

internal suspend fun recommendationLoop(
    features: MusicFeatureController,
    services: PlatformServices,
    persistence: PersistenceQueue,
    foreground: State<Boolean>,
    initialLoadInProgress: MutableState<Boolean>,
) {
    // These preconditions are checked once on entry only, so later changes to foreground or
    // settings do not stop the loop; only cancelling the calling coroutine does.
    if (!foreground.value || !features.loaded || initialLoadInProgress.value ||
        !features.settings.recommendationsEnabled
    ) return
    while (true) {
        try {
            if (services.automaticRecommendationAllowed(features.settings.recommendationsUnmeteredOnly)) {
                persistence.run { }
                services.musicAssistant?.recommend()
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the loop ends with its scope rather than being shown as
            // an error message.
            throw error
        } catch (error: Exception) {
            features.message = error.message.orEmpty()
        }
        // The wait follows every pass, including skipped and failed ones, so attempts happen at
        // most once per 60 seconds.
        delay(60_000)
    }
}
