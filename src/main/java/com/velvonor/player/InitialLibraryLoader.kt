/*
 * Restores saved player state at startup and fills the shared Compose states with library,
 * playlists and settings. Playback mode, volume and loudness are applied first, then a
 * concurrently launched watcher mirrors player updates into player. Library and playlists are
 * loaded, rematched and published. A resume snapshot naming a playable track rebuilds the queue,
 * selection and progress and hands them to playback. Finally the effect preset is applied, the
 * library is queued for persistence and the selection is saved; non-cancellation failures become
 * importMessage.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.application.ApplicationPreferences
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.tracksWithPlaylistArtwork
import com.velvonor.player.playback.PlaybackStateStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.loadInitialLibrary(
  services: PlatformServices,
  playback: PlaybackStateStore,
  persistence: PersistenceQueue,
  preferences: ApplicationPreferences,
  player: MutableState<PlayerState>,
  importedTracks: MutableState<List<Track>>,
  playlists: MutableState<List<Playlist>>,
  selectedPlaylistId: MutableState<String?>,
  deepSeekConfig: MutableState<DeepSeekConfig>,
  customLyricsFolder: MutableState<String?>,
  customQueue: MutableState<List<Track>?>,
  activePlaylistId: MutableState<String?>,
  importMessage: MutableState<String?>,
  initialLoadInProgress: MutableState<Boolean>,
) {
  try {
    // Failures while restoring playback mode, volume or loudness are ignored so the library still loads.
    runCatching {
      val modePreference = services.loadPlaybackMode()
      val volume = services.loadGlobalVolume()
      val autoLoudness = services.isAutoLoudnessEnabled()
      player.value = player.value.copy(
        shuffleEnabled = modePreference.shuffleEnabled,
        repeatMode = modePreference.repeatMode,
        volume = volume,
        autoLoudness = autoLoudness,
      )
      // Pushes the restored mode to the service too, so service and UI state agree before any
      // playback is restored.
      services.setPlaybackMode(
        shuffle = modePreference.shuffleEnabled,
        repeatMode = modePreference.repeatMode,
      )
    }
    // Launched as a child of the receiver scope so watching runs alongside the rest of loading
    // instead of blocking it.
    launch { services.watchPlayerState { player.value = it } }
    val loadedTracks = services.loadLibrary()
    val loadedPlaylists = services.loadPlaylists()
    val catalogPlaylists = rematchCatalogTracks(loadedPlaylists, loadedTracks)
    val savedPlaylistId = services.loadLastSelectedPlaylistId()
    val resolvedSavedPlaylistId = resolveSelectedPlaylistId(savedPlaylistId, catalogPlaylists)

    importedTracks.value = tracksWithPlaylistArtwork(loadedTracks, catalogPlaylists)
    playlists.value = catalogPlaylists
    selectedPlaylistId.value = resolvedSavedPlaylistId
    deepSeekConfig.value = services.loadDeepSeekConfig()
    customLyricsFolder.value = services.loadCustomLyricsFolder()

    // distinctBy keeps the first copy, so an imported track wins over a playlist track with the
    // same id.
    val allLibraryTracks = (importedTracks.value + catalogPlaylists.flatMap(Playlist::tracks)).distinctBy(Track::id)
    services.resumePlayback(allLibraryTracks)?.let { resume ->
      val snapshot = resume.snapshot
      val tracksById = allLibraryTracks.associateBy(Track::id)
      // Keeps the saved order but drops ids no longer in the library and tracks without a
      // sourceUri.
      val restoredQueue = snapshot.queueIds.mapNotNull(tracksById::get).filter { it.sourceUri != null }
      val restoredTrack = tracksById[snapshot.trackId]?.takeIf { it.sourceUri != null }
      // Without a playable saved track nothing is resumed, and the selection from the saved
      // playlist id stays.
      if (restoredTrack != null) {
        // Makes sure the current track is in the queue: with saved queue [a, b], track b gives [a,
        // b] and track c gives [a, b, c].
        val finalQueue = (restoredQueue + restoredTrack).distinctBy(Track::id)
        customQueue.value = finalQueue
        // The selection is resolved against the catalog, while activePlaylistId keeps the raw
        // snapshot id.
        selectedPlaylistId.value = resolveSelectedPlaylistId(snapshot.playlistId, catalogPlaylists)
        activePlaylistId.value = snapshot.playlistId
        playback.activate(
          restoredTrack,
          selectedPlaylistId.value,
          !resume.attached,
        ) {
          if (!resume.attached) {
            // Only when the resume is not attached; it uses the shuffle and repeat values restored
            // earlier.
            services.restorePausedPlayback(
              track = restoredTrack,
              queue = finalQueue,
              progress = snapshot.progress,
              shuffle = player.value.shuffleEnabled,
              repeatMode = player.value.repeatMode,
            )
          }
          player.value = player.value.copy(
            isPlaying = resume.isPlaying,
            progress = snapshot.progress,
          )
        }
      }
    }
    val preset = services.loadAudioEffectPreset()
    playback.setAudioEffectPreset(preset)
    player.value = player.value.copy(audioEffectPreset = preset)

    persistence.submit { persistLibrary(services, catalogPlaylists) }
    preferences.selectedPlaylist(selectedPlaylistId.value)
  } catch (throwable: Throwable) {
    // Rethrown so coroutine cancellation propagates instead of being shown as a load failure.
    if (throwable is CancellationException) throw throwable
    // Falls back to the exception's class name when it has no message.
    importMessage.value = "音乐库加载失败：${throwable.message ?: throwable::class.simpleName.orEmpty()}"
  } finally {
    // Runs on success, failure and cancellation alike, so the loading flag never stays set.
    initialLoadInProgress.value = false
  }
}
