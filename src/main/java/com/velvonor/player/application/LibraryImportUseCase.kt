/*
 * Imports music either from the given paths or, when paths is null, from the library's default
 * source, then reloads the library and rebuilds the playlist list against the fresh tracks. When
 * an import brings in nothing, execute returns without reloading. Playlists are reread from
 * storage only when packages were imported.
 */
package com.velvonor.player.application

import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.ImportReport
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.LibraryServices
import com.velvonor.player.rematchCatalogTracks

class LibraryImportUseCase(
    private val library: LibraryServices,
    private val writes: PersistenceQueue,
) {
    data class Result(
        val report: ImportReport,
        val tracks: List<Track>?,
        val playlists: List<Playlist>?,
    )

    suspend fun execute(
        convertToMp3: Boolean,
        paths: List<String>?,
        currentPlaylists: () -> List<Playlist>,
    ): Result {
        // An empty job on the write queue lets earlier queued writes finish first
        writes.run { }
        val report = paths?.let { library.importMusicPaths(it, convertToMp3) } ?: library.importMusic(convertToMp3)
        /**
         * Null tracks and playlists in the Result tell the caller that nothing changed and no
         * reload happened.
         */
        if (report.tracks.isEmpty() && report.playlists.isEmpty()) return Result(report, null, null)
        val tracks = library.loadLibrary()
        /**
         * A package count above zero, such as 1, rereads stored playlists. A count of zero keeps
         * the caller's current list before rematching.
         */
        val storedPlaylists = if (report.importedPackageCount > 0) {
            library.loadPlaylists()
        } else {
            currentPlaylists()
        }
        return Result(report, tracks, rematchCatalogTracks(storedPlaylists, tracks))
    }
}
