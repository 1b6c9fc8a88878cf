/*
 * Handles an album edit for one song by passing an updated copy of the captured song to
 * changeSong.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.ScreenshotPlaylistDraft
import com.velvonor.player.model.SongRequest

private class SongFieldChange2(
    private val song: SongRequest,
    private val listsDelegate: MutableState<List<ScreenshotPlaylistDraft>>,
    private val listIndex: Int,
    private val songIndex: Int
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Input longer than 180 characters keeps only its first 180.
        changeSong(listsDelegate, listIndex, songIndex, song.copy(album = it.take(180)))
    }
}
