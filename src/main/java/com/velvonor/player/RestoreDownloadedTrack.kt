/*
 * Restores a track's download through the music assistant and refreshes the controller. It then
 * clears the pending restore and starts the restored track, with its entry swapped into the
 * pending queue. Any failure other than cancellation marks the track unavailable again and shows
 * an error message.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState

import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.ui.MusicFeatureController

import java.util.concurrent.CancellationException

internal suspend fun restoreDownloadedTrack(
    services: PlatformServices,
    track: Track,
    controller: MusicFeatureController,
    pendingRestore: PendingTrackRestore,
    pendingRestoreState: MutableState<PendingTrackRestore?>,
    session: PlaybackSession,
    playerState: MutableState<PlayerState>
) {
    try {
        // A missing download service and a failed restore both end up in the error message below
        val restored = services.musicAssistant?.restoreDownload(track.id) ?: error("下载服务不可用")
        controller.onReload()
        controller.unavailableOrigins = controller.unavailableOrigins - track.id
        pendingRestoreState.value = null
        startTrack(
            session,
            playerState,
            restored,
            pendingRestore.queue?.map { if (it.id == track.id) restored else it },
            pendingRestore.shuffle
        )
    } catch (exception: CancellationException) {
        // Rethrown so that coroutine cancellation keeps propagating instead of being reported as a
        // failed restore by the generic handler below.
        throw exception
    } catch (exception: Exception) {
        // Adding the id back undoes nothing if it was never removed, since the failure may come
        // before the removal above.
        controller.unavailableOrigins = controller.unavailableOrigins + track.id
        controller.message = "恢复下载未完成：${exception.message}"
    }
}
