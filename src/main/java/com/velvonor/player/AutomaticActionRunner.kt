/*
 * Runs an optional automatic assistant action through the feature controller. A failure is shown
 * as a controller message instead of being thrown.
 */
package com.velvonor.player

import com.velvonor.player.model.AssistantAction
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.ui.MusicFeatureController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun runAutomaticAction(
    automaticAction: AssistantAction?,
    features: MusicFeatureController,
    services: PlatformServices,
) {
    // A null action does nothing and sends no acknowledgement.
    automaticAction?.let { action ->
        try {
            features.onAction(action)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            features.message = "操作未完成：${error.message}"
        } finally {
            // Acknowledge the action even when it failed or the scope was cancelled.
            withContext(NonCancellable) {
                services.musicAssistant?.acknowledgeAction(action.id)
            }
        }
    }
}
