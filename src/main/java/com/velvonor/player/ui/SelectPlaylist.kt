/*
 * A click-handler object that selects a playlist by writing its id into shared mutable state.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.Playlist

internal class SelectPlaylist(
    private val list: Playlist,
    private val playlistId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        playlistId.value = list.id
    }

}
