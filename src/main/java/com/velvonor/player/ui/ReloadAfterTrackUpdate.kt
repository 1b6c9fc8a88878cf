/*
 * Saves edited tracks through the services, then reloads; with a null controller nothing happens.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

internal suspend fun reloadAfterTrackUpdate(
    features: MusicFeatureController?,
    updated: List<Track>
) {
    features?.services?.updateTracks(updated)
    features?.onReload?.invoke()
}
