/*
 * A function object that maps a playlist to its id.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Playlist

internal object PlaylistIdGetter : (Playlist) -> String {
    override fun invoke(playlist: Playlist): String = playlist.id

}
