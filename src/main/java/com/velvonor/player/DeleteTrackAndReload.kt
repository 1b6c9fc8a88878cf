/*
 * Deletes a local track and brings the app state back in line. If the track is playing, playback
 * stops first. After a successful delete it removes the track from the custom queue and from every
 * playlist, rebuilds playlist subtitles, reloads the library and persists the playlists. Any
 * failure other than cancellation becomes the import message. The finally block clears
 * operationInProgress on every path, so the caller is expected to set it beforehand.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.tracksWithPlaylistArtwork
import java.util.concurrent.CancellationException

internal suspend fun deleteTrackAndReload(
    track: Track,
    services: PlatformServices,
    operationInProgress: MutableState<Boolean>,
    playerState: MutableState<PlayerState>,
    importMessage: MutableState<String?>,
    customQueue: MutableState<List<Track>?>,
    persistence: PersistenceQueue,
    playlists: MutableState<List<Playlist>>,
    importedTracks: MutableState<List<Track>>
) {
    try {
        if (playerState.value.currentTrack?.id == track.id) {
            services.setPlaying(false)
            // Resets the player to a fresh state but keeps the shuffle and repeat settings.
            playerState.value = PlayerState(shuffleEnabled = playerState.value.shuffleEnabled, repeatMode = playerState.value.repeatMode)
        }
        val result = services.deleteLocalTrack(track)
        // The service message is shown on success and on failure.
        importMessage.value = result.message
        if (result.success) {
            // A null custom queue stays null.
            customQueue.value = customQueue.value?.filterNot { it.id == track.id }
            val nextTracks = services.loadLibrary()
            val nextPlaylists = playlists.value.map { playlist ->
                val nextPlaylistTracks = playlist.tracks.filterNot { it.id == track.id }
                playlist.copy(
                    tracks = nextPlaylistTracks,
                    subtitle = if (playlist.id.startsWith("kugou-")) {
                        // For a playlist whose id starts with "kugou-" that keeps 5 tracks, 3 of
                        // them with a source URI, the subtitle reports 5 tracks with 3 matched.
                        val localCount = nextPlaylistTracks.count { it.sourceUri != null }
                        "${nextPlaylistTracks.size} 首 · 已匹配 $localCount 首本地音乐"
                    } else {
                        "${nextPlaylistTracks.size} 首 · 自建歌单"
                    }
                )
            }
            // Artwork comes from the updated playlists, so the deleted track no longer
            // contributes.
            importedTracks.value = tracksWithPlaylistArtwork(nextTracks, nextPlaylists)
            persistPlaylists(persistence, playlists, services, nextPlaylists)
        }
    } catch (throwable: Throwable) {
        // Cancellation is rethrown so coroutine cancellation still propagates.
        if (throwable is CancellationException) throw throwable
        // Falls back to the exception's class name when it has no message.
        importMessage.value = "删除失败：${throwable.message ?: throwable::class.simpleName.orEmpty()}"
    } finally {
        operationInProgress.value = false
    }
}
