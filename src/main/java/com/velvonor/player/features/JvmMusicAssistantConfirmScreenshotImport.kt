/*
 * Obtains the confirmed song as a track and adds that single track to the playlist with the given
 * id.
 */
package com.velvonor.player.features

import com.velvonor.player.model.SongRequest

import kotlin.collections.listOf

internal suspend fun JvmMusicAssistant.completeScreenshotImport(id: String, song: SongRequest) {
    val track = obtain(song)
    addToPlaylist(id, listOf(track))
}
