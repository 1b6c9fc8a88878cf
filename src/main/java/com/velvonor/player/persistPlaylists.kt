/*
 * Hands the playlists to the platform services to save, suspending until that call returns.
 */
package com.velvonor.player

import com.velvonor.player.model.Playlist
import com.velvonor.player.platform.PlatformServices

suspend fun persistPlaylists(
    services: PlatformServices,
    playlists: List<Playlist>,
) {
    services.savePlaylists(playlists)
}
