/*
 * Filters platform playback issues and publishes the ones that pass to shared state; interrupting
 * issues also mark playback as failed in the store.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState

import com.velvonor.player.model.PlayerState
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.PlaybackIssue
import com.velvonor.player.playback.PlaybackStateStore

internal suspend fun kotlinx.coroutines.CoroutineScope.collectPlaybackIssues(
    services: PlatformServices,
    playback: PlaybackStateStore,
    player: MutableState<PlayerState>,
    playbackIssue: MutableState<PlaybackIssue?>,
) {
    services.playbackIssues.collect { issue ->
        if (!services.isCurrentPlaybackIssue(issue)) return@collect
        val issueTrackId = issue.trackId
        // An interrupting issue tagged with another track's id is stale and skipped, e.g. trackId
        // 7 while track 9 plays; issues without a track id pass this check.
        if (issue.interruptsPlayback && issueTrackId != null && issueTrackId != player.value.currentTrack?.id) return@collect
        playbackIssue.value = issue
        if (issue.interruptsPlayback) playback.playbackFailed()
    }
}
