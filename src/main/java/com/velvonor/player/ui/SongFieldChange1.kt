/*
 * Handles an artist edit for one song by passing an updated copy of the captured song to
 * changeSong.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.ScreenshotPlaylistDraft
import com.velvonor.player.model.SongRequest

private class SongFieldChange1(
    private val song: SongRequest,
    private val listsDelegate: MutableState<List<ScreenshotPlaylistDraft>>,
    private val listIndex: Int,
    private val songIndex: Int
) : (String) -> Unit {
    override fun invoke(it: String) {
        // take(180) cuts input to 180 characters; shorter text passes unchanged.
        changeSong(listsDelegate, listIndex, songIndex, song.copy(artist = it.take(180)))
    }
}
