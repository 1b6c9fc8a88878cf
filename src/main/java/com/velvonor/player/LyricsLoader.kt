/*
 * Loads lyrics into the session for the current track, passing null when no track is set.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.application.LyricsSession
import com.velvonor.player.model.PlayerState

internal suspend fun LyricsSession.lyricsLoader(playerState: MutableState<PlayerState>) {
    load(playerState.value.currentTrack)
}
