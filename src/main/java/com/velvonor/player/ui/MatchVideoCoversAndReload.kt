/*
 * Matches video covers through the assistant services, then reloads the feature so new results
 * show.
 */
package com.velvonor.player.ui

import com.velvonor.player.platform.MusicAssistantServices

/** 匹配视频封面，然后重载。 */
suspend fun matchVideoCoversAndReload(
    services: MusicAssistantServices,
    feature: MusicFeatureController,
) {
    services.matchVideoCovers()
    feature.onReload()
}
