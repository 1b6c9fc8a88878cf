package com.velvonor.player

import androidx.compose.runtime.MutableState

import com.velvonor.player.model.PlayerState
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.PlaybackIssue

// Drops an interrupting issue that no longer belongs to the current playback or track.
internal suspend fun kotlinx.coroutines.CoroutineScope.clearStaleIssue(
    playbackIssue: MutableState<PlaybackIssue?>,
    services: PlatformServices,
    player: MutableState<PlayerState>,
) {
    // A null or non-interrupting issue stays as it is.
    val issue = playbackIssue.value?.takeIf { it.interruptsPlayback } ?: return
    // && binds before ||, so this clears the issue when it is stale or names another track.
    if (!services.isCurrentPlaybackIssue(issue) || issue.trackId != null && issue.trackId != player.value.currentTrack?.id) {
        playbackIssue.value = null
    }
}
