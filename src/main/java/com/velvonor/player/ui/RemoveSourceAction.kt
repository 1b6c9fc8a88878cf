/*
 * Zero-argument function object for a remove action: each call launches a coroutine on the
 * controller that removes the held source by its id.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.MusicSourceInfo
import com.velvonor.player.platform.MusicAssistantServices

// Launches removal of the given source.
internal class RemoveSourceAction(
    private val feature: MusicFeatureController,
    private val services: MusicAssistantServices,
    private val source: MusicSourceInfo
) : () -> Unit {
    override fun invoke() {
        feature.launch { services.removeSource(source.id) }
    }
}
