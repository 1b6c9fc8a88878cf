/*
 * Runs one sync export or import through the platform services and publishes the result into
 * shared Compose state. Export only writes a package for the playlist. Import first recovers any
 * pending import inside the persistence queue, then reloads the library and playlists, rematches,
 * saves them and reselects a playlist. Other failures become an unsuccessful report, while
 * cancellation is rethrown. The progress flags are cleared on every exit.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.application.ApplicationPreferences
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.SyncReport
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.tracksWithPlaylistArtwork
import com.velvonor.player.ui.SyncPackageOutcome
import java.util.concurrent.CancellationException

internal class SyncTask(
  private val activeSyncAction: SyncAction?,
  private val services: PlatformServices,
  private val playlistId: String,
  private val persistence: PersistenceQueue,
  private val importMessage: MutableState<String?>,
  private val importedTracks: MutableState<List<Track>>,
  private val playlists: MutableState<List<Playlist>>,
  private val selectedPlaylistId: MutableState<String?>,
  private val preferences: ApplicationPreferences,
  private val syncResult: MutableState<SyncPackageOutcome?>,
  private val syncInProgress: MutableState<SyncAction?>,
  private val showSyncProgress: MutableState<Boolean>,
  private val previewMode: MutableState<Boolean>
) {

  suspend fun run() {
    try {
      // Any action other than Export, including a null action, takes the import branch.
      val report = if (activeSyncAction == SyncAction.Export) {
        services.exportSyncPackage(playlistId)
      } else {
        // Let pending persistence work finish before importing.
        persistence.run { services.recoverPendingImportIfNeeded() }
        services.importSyncPackage()
      }
      importMessage.value = report.message
      // The library is refreshed only after a successful import, so a failed import keeps the
      // previous tracks and playlists.
      if (report.success && activeSyncAction == SyncAction.Import) {
        val library = services.loadLibrary()
        val loadedPlaylists = services.loadPlaylists()
        val rematched = rematchCatalogTracks(loadedPlaylists, library)
        importedTracks.value = tracksWithPlaylistArtwork(library, rematched)
        playlists.value = rematched
        // The rematched playlists are saved, so stored playlists match what the UI now shows.
        services.savePlaylists(rematched)
        // The selection is resolved against the rematched list rather than the previous one.
        val selectedId = resolveSelectedPlaylistId(selectedPlaylistId.value, rematched)
        selectPlaylist(preferences, selectedPlaylistId, previewMode, selectedId)
      }
      // A cancelled report still sets the message but produces no outcome.
      if (!report.cancelled) {
        syncResult.value = SyncPackageOutcome(activeSyncAction == SyncAction.Export, report)
      }
    } catch (cancelled: CancellationException) {
      throw cancelled
    } catch (error: Throwable) {
      // When the error has no message, the exception's simple class name is used instead.
      importMessage.value = "${if (activeSyncAction == SyncAction.Export) "导出" else "导入"}失败：${error.message ?: error::class.simpleName.orEmpty()}"
      syncResult.value = SyncPackageOutcome(
        activeSyncAction == SyncAction.Export,
        SyncReport(false, importMessage.value.orEmpty())
      )
    } finally {
      syncInProgress.value = null
      showSyncProgress.value = false
    }
  }
}
