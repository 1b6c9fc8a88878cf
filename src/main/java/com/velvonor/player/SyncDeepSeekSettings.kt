/*
 * Loads feature settings and, if a saved DeepSeek configuration exists while no connection is
 * configured yet, adds it as the assistant connection and saves the result.
 */
package com.velvonor.player

import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AiProvider
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.ui.MusicFeatureController
import java.util.concurrent.CancellationException

internal suspend fun syncDeepSeekSettings(
    features: MusicFeatureController,
    services: PlatformServices,
) {
    try {
        features.load()
        val saved = services.loadDeepSeekConfig()
        // Returns without changes when the saved config is unconfigured or any connection is
        // already configured, so an existing setup is never replaced.
        if (!saved.isConfigured || features.settings.connections.any { it.configured }) return
        val connection = AiConnection(
            provider = AiProvider.DeepSeek,
            baseUrl = saved.baseUrl,
            model = saved.model,
            apiKey = saved.apiKey,
        )
        // Any older DeepSeek entry is removed before appending, leaving exactly one, at the end of
        // the list.
        val updated = features.settings.copy(
            connections = features.settings.connections
                .filterNot { it.provider == connection.provider } + connection,
            assistantProvider = connection.provider,
        )
        features.settings = updated
        // In-memory settings change even when musicAssistant is null, in which case nothing is
        // saved.
        services.musicAssistant?.saveSettings(updated)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        features.message = e.message.orEmpty()
    }
}
