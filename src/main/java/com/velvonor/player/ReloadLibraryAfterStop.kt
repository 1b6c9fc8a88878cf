/*
 * Publishes reloaded tracks and rematched playlists to the shared state after the stop job
 * finishes.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.tracksWithPlaylistArtwork
import kotlinx.coroutines.Job

/**
 * 等待停止任务结束后，重新读取曲库与歌单并重新匹配歌单曲目。
 */
internal suspend fun reloadLibraryAfterStop(
    stopping: Job?,
    services: PlatformServices,
    importedTracks: MutableState<List<Track>>,
    playlists: MutableState<List<Playlist>>
) {
    // A null job means there is nothing to wait for.
    stopping?.join()
    val library = services.loadLibrary()
    val loadedPlaylists = services.loadPlaylists()
    // Rematching runs first so the artwork lookup uses the matched playlists.
    val matchedPlaylists = rematchCatalogTracks(loadedPlaylists, library)
    importedTracks.value = tracksWithPlaylistArtwork(library, matchedPlaylists)
    playlists.value = matchedPlaylists
}
