/*
 * Declares the library operations each platform must provide: importing music, deleting tracks,
 * relinking audio, batch enrichment, saving and loading the library and playlists, and moving sync
 * packages. Callers use one contract, and defaults let a platform skip optional features. Some
 * defaults do nothing, some return null or false, and some throw.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.AudioRelinkCandidate
import com.velvonor.player.model.AudioRelinkMatch
import com.velvonor.player.model.BatchEnrichOptions
import com.velvonor.player.model.BatchEnrichProgress
import com.velvonor.player.model.BatchEnrichReport
import com.velvonor.player.model.DeleteTrackReport
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.ImportReport
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.SyncReport
import com.velvonor.player.model.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

interface LibraryServices {
    val libraryLocation: String
    /**
     * This default getter builds a new flow holding null on every read, so it never reports
     * progress; a platform that tracks imports must override it with one shared flow.
     */
    val importProgress: StateFlow<ImportProgress?> get() = MutableStateFlow<ImportProgress?>(null)
    /**
     * By default this flow completes at once and emits nothing.
     */
    val externalMusicImports: Flow<List<String>> get() = emptyFlow()

    suspend fun importMusic(convertToMp3: Boolean = false): ImportReport
    /**
     * The default throws IllegalStateException through error, so callers must not offer path
     * imports on platforms that keep it.
     */
    suspend fun importMusicPaths(paths: List<String>, convertToMp3: Boolean = false): ImportReport =
        error("当前平台不支持文件拖入")
    /**
     * By default there is nothing to cancel, so this does nothing.
     */
    fun cancelImport() {}
    /**
     * Finishes or rolls back a sync-package import that an earlier run left half done. The default
     * has nothing to recover.
     */
    suspend fun recoverPendingImportIfNeeded() {}
    suspend fun deleteLocalTrack(track: Track): DeleteTrackReport
    suspend fun batchDeleteTracks(tracks: List<Track>): DeleteTrackReport
    suspend fun openExportLocation(directory: String): Boolean = false
    /** Hands the track's title and artist to the system's share sheet. */
    fun shareTrack(track: Track) {}
    /**
     * By default a track counts as available whenever it has a source URI, and the file itself is
     * never checked.
     */
    suspend fun audioFileAvailable(track: Track): Boolean = track.sourceUri != null
    suspend fun chooseReplacementAudio(track: Track): Track? = null
    suspend fun chooseRelinkDirectory(): List<AudioRelinkCandidate>? = null
    /**
     * By default the replacement is saved through updateTracks as a one-item list, so it follows
     * that method's rules.
     */
    suspend fun saveReplacementAudio(track: Track) {
        updateTracks(listOf(track))
    }
    /**
     * The default throws IllegalStateException, like importMusicPaths.
     */
    suspend fun saveReplacementAudioBatch(matches: List<AudioRelinkMatch>): Pair<Int, List<String>> =
        error("当前平台不支持批量音频重新定位")

    /**
     * The default onProgress throws progress updates away, so callers that only need the final
     * report can leave it out.
     */
    suspend fun batchEnrichTracks(
        options: BatchEnrichOptions,
        tracks: List<Track>,
        onProgress: (BatchEnrichProgress) -> Unit = {},
    ): BatchEnrichReport
    suspend fun loadPlaylists(): List<Playlist>
    suspend fun savePlaylists(playlists: List<Playlist>)
    suspend fun loadLibrary(): List<Track>
    suspend fun updateTracks(tracks: List<Track>)
    suspend fun loadLastSelectedPlaylistId(): String?
    suspend fun saveLastSelectedPlaylistId(playlistId: String?)
    suspend fun exportSyncPackage(playlistId: String): SyncReport
    suspend fun importSyncPackage(): SyncReport
}
