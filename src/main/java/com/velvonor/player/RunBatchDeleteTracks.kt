/*
 * Deletes a batch of tracks and brings the player, custom queue, playlists and library lists in
 * line with what was actually removed. The busy flag is raised for the whole run and lowered in
 * finally, even when deletion throws. When the current track is among the candidates, playback
 * stops and the player state resets, keeping only shuffle and repeat mode. The service's message
 * is shown as returned.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.tracksWithPlaylistArtwork
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun runBatchDeleteTracks(
    services: PlatformServices,
    candidateTracks: List<Track>,
    operationInProgress: MutableState<Boolean>,
    player: MutableState<PlayerState>,
    importMessage: MutableState<String?>,
    customQueue: MutableState<List<Track>?>,
    playlists: MutableState<List<Playlist>>,
    importedTracks: MutableState<List<Track>>,
    persistence: PersistenceQueue
) {
    operationInProgress.value = true
    try {
        if (player.value.currentTrack?.id in candidateTracks.map { it.id }) {
            services.setPlaying(false)
            player.value = PlayerState(shuffleEnabled = player.value.shuffleEnabled, repeatMode = player.value.repeatMode)
        }
        val result = services.batchDeleteTracks(candidateTracks)
        importMessage.value = result.message
        // A successful report without ids means every candidate was removed.
        val removedIds = result.removedTrackIds.ifEmpty { if (result.success) candidateTracks.map { it.id }.toSet() else emptySet() }
        // When a delete fails and reports no ids, removedIds stays empty, so the queue keeps every
        // track and playlists and the library are left untouched.
        customQueue.value = customQueue.value?.filterNot { it.id in removedIds }
        if (removedIds.isNotEmpty()) {
            val allTracks = services.loadLibrary()
            val newPlaylists = playlists.value.map { playlist ->
                val tracks = playlist.tracks.filterNot { it.id in removedIds }
                // Playlists with this id prefix also count tracks that have a source URI, while
                // the others count only total tracks.
                val subtitle = if (playlist.id.startsWith("kugou-")) {
                    "${tracks.size} 首 · 已匹配 ${tracks.count { it.sourceUri != null }} 首本地音乐"
                } else {
                    "${tracks.size} 首 · 自建歌单"
                }
                playlist.copy(tracks = tracks, subtitle = subtitle)
            }
            importedTracks.value = tracksWithPlaylistArtwork(allTracks, newPlaylists)
            persistPlaylists(persistence, playlists, services, newPlaylists)
        }
    } catch (t: Throwable) {
        // Cancellation is rethrown so the coroutine still stops, and finally still clears the busy
        // flag.
        if (t is CancellationException) throw t
        importMessage.value = "批量删除失败：${t.message ?: t::class.simpleName ?: ""}"
    } finally {
        operationInProgress.value = false
    }
}
