/*
 * Matches missing covers through the assistant services, then reloads the feature so new results
 * show.
 */
package com.velvonor.player.ui

import com.velvonor.player.platform.MusicAssistantServices

/** 匹配缺失的封面，然后重载。 */
suspend fun matchMissingCoversAndReload(
    services: MusicAssistantServices,
    feature: MusicFeatureController,
) {
    services.matchMissingCovers()
    feature.onReload()
}
