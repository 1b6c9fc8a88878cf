/*
 * Function object for a source switch: each call launches a coroutine on the controller that sets
 * the held source's enabled flag to the passed value.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.MusicSourceInfo
import com.velvonor.player.platform.MusicAssistantServices

// Launches enabling or disabling of the given source.
internal class EnableSourceToggle(
    private val feature: MusicFeatureController,
    private val services: MusicAssistantServices,
    private val source: MusicSourceInfo
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        feature.launch { services.enableSource(source.id, enabled) }
    }
}
