/*
 * Saves the tracks to an existing playlist by id, shows the service's returned message, then
 * reloads.
 */
package com.velvonor.player.ui

import com.velvonor.player.platform.MusicAssistantServices

suspend fun MusicFeatureController.savePlaylistIdAndReload(services: MusicAssistantServices, trackIds: List<String>, playlistId: String) {
    message = services.saveToPlaylist(trackIds, playlistId)
    onReload()
}
