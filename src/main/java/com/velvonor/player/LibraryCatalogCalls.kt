/*
 * Keeps the catalog's playlists and selection consistent with the library, and runs a music
 * import. rematchCatalogTracks and resolveSelectedPlaylistId reconcile saved playlists with the
 * current library. selectPlaylist and persistPlaylists update screen state first and then hand the
 * write to preferences or the persistence queue. runMusicImport drives LibraryImportUseCase,
 * writes its result into the shared states, and uses importMessage to build the summary text.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.application.ApplicationPreferences
import com.velvonor.player.application.LibraryImportUseCase
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.ImportReport
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.tracksWithPlaylistArtwork
import java.util.concurrent.CancellationException

/** Points each playlist entry at the library's copy of that track, where the library has it. */
fun rematchCatalogTracks(playlists: List<Playlist>, tracks: List<Track>): List<Playlist> {
    // associateBy keeps the last track for a repeated id, so duplicate library entries resolve to
    // the later one.
    val library = tracks.associateBy(Track::id)
    // An entry whose id is not in the library is kept as it is. For example, a playlist holding
    // ids a and z, with only a in the library, gets the library's a and the old z.
    return playlists.map { playlist -> playlist.copy(tracks = playlist.tracks.map { library[it.id] ?: it }) }
}

/** The saved playlist id while that playlist still exists, else null (the whole library). */
fun resolveSelectedPlaylistId(saved: String?, playlists: List<Playlist>): String? =
    saved?.takeIf { id -> playlists.any { it.id == id } }

/**
 * Selecting a playlist, or null for the whole library, also leaves preview mode and saves the
 * choice in the preferences.
 */
internal fun selectPlaylist(
    preferences: ApplicationPreferences,
    selectedPlaylistId: MutableState<String?>,
    previewMode: MutableState<Boolean>,
    id: String?,
) {
    selectedPlaylistId.value = id
    previewMode.value = false
    preferences.selectedPlaylist(id)
}

/**
 * Delegates to the two-argument suspend persistPlaylists, not to the queue-based overload below.
 */
suspend fun persistLibrary(services: PlatformServices, playlists: List<Playlist>) = persistPlaylists(services, playlists)

/** Shows [newPlaylists] at once and queues their save. */
internal fun persistPlaylists(
    persistence: PersistenceQueue,
    playlistsState: MutableState<List<Playlist>>,
    services: PlatformServices,
    newPlaylists: List<Playlist>,
) {
    // The state is set first, so the screen shows the change before the queued save runs.
    playlistsState.value = newPlaylists
    persistence.submit { persistPlaylists(services, newPlaylists) }
}

/** Imports music (the picked folder, or [paths]) and puts the reloaded library on screen. */
internal suspend fun runMusicImport(
    musicImport: LibraryImportUseCase,
    operationInProgress: MutableState<Boolean>,
    syncInProgress: MutableState<SyncAction?>,
    playlists: MutableState<List<Playlist>>,
    importedTracks: MutableState<List<Track>>,
    persistence: PersistenceQueue,
    services: PlatformServices,
    previewMode: MutableState<Boolean>,
    destination: MutableState<LibraryDestination>,
    importMessage: MutableState<String?>,
    convertToMp3: Boolean,
    paths: List<String>? = null,
) {
    // Set at the start and reset in finally, so the busy flag clears on success, on failure and on
    // cancellation.
    operationInProgress.value = true
    try {
        // The playlists are passed as a lambda, so the use case reads their value at the moment it
        // needs it rather than when the import began.
        val result = musicImport.execute(convertToMp3, paths) { playlists.value }
        val newPlaylists = result.playlists
        // The library and playlists are replaced only when both lists come back. Otherwise only
        // the summary message is updated.
        if (result.tracks != null && newPlaylists != null) {
            // The new tracks are shown with artwork taken from the new playlists.
            importedTracks.value = tracksWithPlaylistArtwork(result.tracks, newPlaylists)
            persistPlaylists(persistence, playlists, services, newPlaylists)
            previewMode.value = false
            destination.value = LibraryDestination.Library
        }
        // The summary is written even for a cancelled import, and it reports how many tracks came
        // in before the stop.
        importMessage.value = importMessage(result.report)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so that the coroutine stops and the cancellation is not
        // reported as an import failure.
        throw cancelled
    } catch (error: Exception) {
        // When the error has no message, its class's simple name is shown, or nothing if that is
        // also missing.
        importMessage.value = "导入失败：${error.message ?: error::class.simpleName.orEmpty()}"
    } finally {
        operationInProgress.value = false
    }
}

/**
 * Starts with the imported count and adds only the parts that apply. For example, 5 imported, 2
 * converted, 1 already present and 0 skipped gives "已导入 5 首，转换 2 首为 MP3，1 首已在曲库中".
 */
private fun importMessage(report: ImportReport): String = buildString {
    append(if (report.cancelled) "导入已取消，已导入 ${report.tracks.size} 首" else "已导入 ${report.tracks.size} 首")
    report.convertedTrackCount?.let { append("，转换 $it 首为 MP3") }
    if (report.existingTrackCount > 0) append("，${report.existingTrackCount} 首已在曲库中")
    if (report.skippedCount > 0) append("，跳过 ${report.skippedCount} 首")
}
