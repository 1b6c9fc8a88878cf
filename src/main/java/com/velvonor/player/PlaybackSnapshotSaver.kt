/*
 * Keeps saving a playback snapshot built from the player state, queue ids and active playlist,
 * unless the platform stores its own. snapshotFlow produces the snapshots, which are conflated and
 * submitted under one persistence key at most once every two seconds.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.PlayerState
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackSnapshot
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate

internal suspend fun playbackSnapshotSaver(
    services: PlatformServices,
    playerState: MutableState<PlayerState>,
    snapshotQueueIds: List<String>,
    activePlaylistId: MutableState<String?>,
    persistence: PersistenceQueue
) {
    // If the platform keeps its own snapshot, the function returns at once and never starts
    // collecting.
    if (services.persistsNativePlaybackSnapshot) return
    snapshotFlow { snapshotOf(playerState, snapshotQueueIds, activePlaylistId) }
        .conflate()
        .collect { snapshot ->
            snapshot?.let { persistence.submitLatest("playback.snapshot") { services.savePlaybackSnapshot(it) } }
            // Throttle snapshot writes; conflate keeps only the newest one meanwhile.
            delay(2000L)
        }
}

private fun snapshotOf(
    playerState: MutableState<PlayerState>,
    snapshotQueueIds: List<String>,
    activePlaylistId: MutableState<String?>
): PlaybackSnapshot? {
    // With no current track there is nothing to save, so the collector skips this null emission.
    val currentTrack = playerState.value.currentTrack ?: return null
    return PlaybackSnapshot(
        trackId = currentTrack.id,
        queueIds = snapshotQueueIds,
        progress = playerState.value.progress,
        playlistId = activePlaylistId.value
    )
}
