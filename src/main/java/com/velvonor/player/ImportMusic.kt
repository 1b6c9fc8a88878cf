/*
 * Suspending entry point that forwards a music import to runMusicImport. It moves the convertToMp3
 * flag from first to last position and passes every other argument through in the same order.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState

import com.velvonor.player.application.LibraryImportUseCase
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices

/**
 * The MutableState holders are passed as references, so any value runMusicImport writes into them
 * is seen through the caller's own state objects.
 */
internal suspend fun importMusic(
    convertToMp3: Boolean,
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
) = runMusicImport(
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
    convertToMp3,
)
