/*
 * Starts a music import for each batch of paths the platform's external-imports flow emits, but
 * only after the library is idle. Idle means the shared operation flag is off, the initial-load
 * flag is off and no sync is running. These flags are Compose state, so snapshotFlow re-reads them
 * whenever one changes. The same state holders are then passed to runMusicImport together with
 * false and the emitted paths.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import com.velvonor.player.application.LibraryImportUseCase
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

internal class ExternalImportsCollector(
    private val services: PlatformServices,
    private val operationInProgress: MutableState<Boolean>,
    private val initialLoadInProgress: MutableState<Boolean>,
    private val syncInProgress: MutableState<SyncAction?>,
    private val musicImport: LibraryImportUseCase,
    private val playlists: MutableState<List<Playlist>>,
    private val importedTracks: MutableState<List<Track>>,
    private val persistence: PersistenceQueue,
    private val previewMode: MutableState<Boolean>,
    private val destination: MutableState<LibraryDestination>,
    private val importMessage: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    /**
     * collect hands emissions to the block one at a time, so a later batch waits until the earlier
     * import call has returned.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        services.externalMusicImports.collect(
            FlowCollector { paths ->
                // Wait until no other library operation is running before importing
                snapshotFlow {
                    // Any non-null sync action counts as busy. If all three checks already show
                    // idle, first returns at once without waiting.
                    operationInProgress.value || initialLoadInProgress.value || syncInProgress.value != null
                }.first { !it }
                runMusicImport(
                    musicImport,
                    operationInProgress,
                    syncInProgress,
                    playlists,
                    importedTracks,
                    persistence,
                    services,
                    previewMode,
                    destination,
                    importMessage,
                    false,
                    paths
                )
            }
        )
    }
}
