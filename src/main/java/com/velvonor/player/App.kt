/*
 * Composes the player's root screen and the state its parts share. App builds its long-lived
 * sessions, stores and controllers once with remember and holds the shared mutable states. It then
 * starts the loading and collecting effects, assigns the controllers' hooks in a SideEffect, and
 * renders LibraryShell with the app-wide snackbars and dialogs. Platform flows and effects write
 * into the states, which LibraryShell and the dialogs read, and user callbacks write back and hand
 * saves to the persistence queue. MissingAudioDialog appears while pendingRestore is set and
 * offers ways to bring back a track whose audio is gone.
 */
package com.velvonor.player

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.velvonor.player.application.ApplicationLifetime
import com.velvonor.player.application.ApplicationPreferences
import com.velvonor.player.application.ApplicationTasks
import com.velvonor.player.application.LibraryImportUseCase
import com.velvonor.player.application.LyricsSession
import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.data.PlaybackModeWriter
import com.velvonor.player.design.DarkResonanceColors
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.design.LightResonanceColors
import com.velvonor.player.design.LocalAppForeground
import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.design.LocalResonanceColors
import com.velvonor.player.model.APP_VERSION
import com.velvonor.player.model.DAILY_PLAYLIST_ID
import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.RepeatMode
import com.velvonor.player.model.ThemeMode
import com.velvonor.player.model.Track
import com.velvonor.player.model.durationTextToSeconds
import com.velvonor.player.platform.LocalUiBackDispatcher
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.PlaybackIssue
import com.velvonor.player.platform.UiBackDispatcher
import com.velvonor.player.playback.PlaybackStateStore
import com.velvonor.player.ui.AssistantDeletionPrompt
import com.velvonor.player.ui.ComposableSingletonsPlaybackErrorDialog
import com.velvonor.player.ui.CreatePlaylistDialog
import com.velvonor.player.ui.FeatureDisposer
import com.velvonor.player.ui.LibraryShell
import com.velvonor.player.ui.LocalMusicFeatures
import com.velvonor.player.ui.LocalTutorial
import com.velvonor.player.ui.MusicFeatureController
import com.velvonor.player.ui.OverlayPermissionPrompt
import com.velvonor.player.ui.ScreenshotImportDialog
import com.velvonor.player.ui.SyncPackageDialog
import com.velvonor.player.ui.SyncPackageOutcome
import com.velvonor.player.ui.SyncPackageProgressDialog
import com.velvonor.player.ui.SyncPackageResultDialog
import com.velvonor.player.ui.TutorialController
import com.velvonor.player.ui.TutorialDialogs
import com.velvonor.player.ui.VideoImportDialog
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * The app's root: it creates the sessions and stores once, holds the state the pieces share,
 * starts every effect and collector, sets the controllers' hooks and shows the shell and the
 * app-wide dialogs.
 */
@Composable
fun App(services: PlatformServices) {
    // Coroutines started in this scope are cancelled when App leaves composition, and the stores,
    // queues and controllers below are all given this scope or its context.
    val scope = rememberCoroutineScope()

    val destination = remember { mutableStateOf(LibraryDestination.Library) }
    val importedTracks = remember { mutableStateOf<List<Track>>(emptyList()) }
    val playlists = remember { mutableStateOf<List<Playlist>>(emptyList()) }
    val selectedPlaylistId = remember { mutableStateOf<String?>(null) }
    val activePlaylistId = remember { mutableStateOf<String?>(null) }
    val customQueue = remember { mutableStateOf<List<Track>?>(null) }
    val importMessage = remember { mutableStateOf<String?>(null) }
    // Starts true. While it holds, the tutorial dialogs are not ready, and it is passed to the
    // loader, the import collector and several effects that use it as a key.
    val initialLoadInProgress = remember { mutableStateOf(true) }
    val operationInProgress = remember { mutableStateOf(false) }
    // Holds which sync action is running, or null. The progress dialog reads it to choose between
    // export and import wording.
    val syncInProgress = remember { mutableStateOf<SyncAction?>(null) }
    val showSyncProgress = remember { mutableStateOf(false) }
    val syncResult = remember { mutableStateOf<SyncPackageOutcome?>(null) }
    // Set to the chosen action by onExportSync or onImportSync, and cleared on dismiss or confirm.
    // While it is non-null, SyncPackageDialog is shown.
    val syncDialog = remember { mutableStateOf<SyncAction?>(null) }
    val previewMode = remember { mutableStateOf(false) }
    val deepSeekConfig = remember { mutableStateOf(DeepSeekConfig()) }
    val customLyricsFolder = remember { mutableStateOf<String?>(null) }
    val themeMode = remember { mutableStateOf(ThemeMode.Dark) }
    val lyricsState = remember { mutableStateOf<LyricsUiState>(LyricsUiState.Idle) }
    // Set by collectPlaybackIssues and cleared by the session's ready callback or a dialog button.
    // It is shown as a dialog only when interruptsPlayback is true.
    val playbackIssue = remember { mutableStateOf<PlaybackIssue?>(null) }
    // Filled by PlaybackSession's missing callback with the track, its queue and the shuffle flag.
    // While it is non-null, MissingAudioDialog is shown.
    val pendingRestore = remember { mutableStateOf<PendingTrackRestore?>(null) }
    val showCreatePlaylist = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf<String?>(null) }

    // Long imports, deletions and sync runs are launched in tasks.scope rather than scope, so the
    // lifetime hooks below can close and join them.
    val tasks = remember { ApplicationTasks(scope.coroutineContext) }
    // When a queued save fails, its error message is shown in the same snackbar as import
    // messages, behind a save-failure prefix. A null message leaves only the prefix.
    val persistence = remember { PersistenceQueue(scope) { importMessage.value = "保存失败：${it.message.orEmpty()}" } }
    val preferences = remember { ApplicationPreferences(persistence, services, services) }
    // Shuffle and repeat writes go through the persistence queue rather than being written
    // directly.
    val modeWriter = remember { PlaybackModeWriter(persistence) { writePlaybackMode(services, it) } }
    val playback = remember { PlaybackStateStore(services, scope) { importMessage.value = "播放失败：${it.message.orEmpty()}" } }
    // The store's observable player state. Many callbacks below read it and replace it with
    // copies.
    val player = playback.state
    // Closing the application lifetime ends by closing the platform services.
    val applicationLifetime = remember { ApplicationLifetime(services::close) }
    // The library queue follows the selected playlist, or the whole library when none is selected.
    val libraryQueue = remember {
        // derivedStateOf re-runs whenever the playlists, the selection or the library change. For
        // example, if the selected id "x" no longer matches any playlist, firstOrNull yields null
        // and the whole library becomes the queue.
        derivedStateOf { playlists.value.firstOrNull { it.id == selectedPlaylistId.value }?.tracks ?: importedTracks.value }
    }
    // Brings the playback store, the custom queue, the active and selected playlist ids and the
    // derived library queue together into the one queue view that the session uses.
    val queueState = remember { QueueSessionState(playback, customQueue, activePlaylistId, selectedPlaylistId, libraryQueue) }
    // The missing callback opens the restore dialog, the ready callback clears any playback issue,
    // and the message callback ignores its second argument and shows only the text.
    val queueSession = remember {
        PlaybackSession(
            services, scope, playback, persistence, modeWriter, queueState,
            missing = { track, queue, shuffle -> pendingRestore.value = PendingTrackRestore(track, queue, shuffle) },
            ready = { playbackIssue.value = null },
            message = { text, _ -> importMessage.value = text },
        )
    }
    // Every lyrics state the session produces is written to lyricsState, which the shell, the
    // offset handler and the translation effect read.
    val lyricSession = remember { LyricsSession(services) { lyricsState.value = it } }
    val features = remember { MusicFeatureController(services, scope) }
    // Each tutorial progress save is submitted to the persistence queue under the key "tutorial".
    val tutorial = remember { TutorialController { progress -> persistence.submitLatest("tutorial") { persistTutorialProgress(services, progress) } } }
    val musicImport = remember { LibraryImportUseCase(services, persistence) }
    val keyboardFocus = remember { FocusRequester() }
    // A plain set rather than Compose state, shared by both key handlers. It is emptied whenever
    // the foreground value changes.
    val pressedShortcuts = remember { mutableSetOf<Key>() }
    val backDispatcher = remember { UiBackDispatcher() }
    // A remember with no keys runs these registrations only once, on the first composition, so
    // recomposing never registers a hook twice.
    remember {
        applicationLifetime.registerStop("tasks", ApplicationTasksClose(tasks))
        applicationLifetime.registerStop("playback", PlaybackSessionClose(queueSession))
        applicationLifetime.registerCompletion("tasks", JoinTasks(tasks))
        applicationLifetime.registerCompletion("features", FinishPersistence(features))
        applicationLifetime.register("persistence", CloseAndJoinQueue(persistence))
    }

    // Read anew on each recomposition from queueState. The effects keyed on it restart when it
    // changes.
    val playbackQueue = queueState.queue
    // Used as an effect key instead of the tracks. Lists compare by content, so a freshly built
    // list with the same ids in the same order does not restart the snapshot save.
    val snapshotQueueIds = playbackQueue.map(Track::id)
    val sleepTimer = services.sleepTimer.collectAsState()
    val foreground = services.foreground.collectAsState()
    // The assistant is optional. When it is null, both this value and automaticAction are null,
    // and the effects keyed on them still run once with a null key.
    val featureTaskState = services.musicAssistant?.state?.collectAsState()?.value
    // Only the first pending action is handled at a time. A new first action id restarts
    // runAutomaticAction.
    val automaticAction = featureTaskState?.actions?.firstOrNull()

    // Start-up loads.
    LaunchedEffect(Unit) {
        // Fills the library, playlists, selection, configuration, lyrics folder and custom queue,
        // and restores the player state from storage.
        loadInitialLibrary(
            services, playback, persistence, preferences, player, importedTracks, playlists, selectedPlaylistId,
            deepSeekConfig, customLyricsFolder, customQueue, activePlaylistId, importMessage, initialLoadInProgress,
        )
    }
    // Effects keyed on Unit run once, on the first composition, and are cancelled when App leaves
    // composition.
    LaunchedEffect(Unit) { themeMode.value = services.loadThemeMode() }
    LaunchedEffect(Unit) { restoreTutorialProgress(tutorial, services, importMessage) }
    LaunchedEffect(Unit) { syncDeepSeekSettings(features, services) }
    // The root box must hold focus before its key handlers below receive any key events.
    LaunchedEffect(Unit) { requestKeyboardFocus(services, keyboardFocus) }
    LaunchedEffect(Unit, block = ExternalImportsCollector(
        services, operationInProgress, initialLoadInProgress, syncInProgress, musicImport, playlists, importedTracks,
        persistence, previewMode, destination, importMessage,
    ))
    // What the platform reports about playback.
    LaunchedEffect(services) {
        launch { collectFailures(tasks, importMessage) }
        launch { collectPlaying(services, playback) }
        launch { collectBuffering(services, playback) }
        launch { collectPlaybackProgress(services, player) }
        launch { collectPlaybackIssues(services, playback, player, playbackIssue) }
        launch { collectPlaybackEnded(services, queueSession) }
        launch { collectAudioEffectPreset(services, player) }
        launch { collectCalibrationStatus(services, player) }
    }
    // Restarts whenever the queue changes, so it always observes the current list.
    LaunchedEffect(playbackQueue) { activeTrackObserver(services, playbackQueue, playback, activePlaylistId) }
    // Also keyed on the current track id and the preparing flag, so the platform gets the queue
    // again after a track change or once preparation ends.
    LaunchedEffect(playbackQueue, player.value.currentTrack?.id, player.value.isPreparing) {
        appPlaybackQueueUpdate(player, services, playbackQueue)
    }
    // Runs on every change of the current track, so an issue raised for the previous track can be
    // dropped.
    LaunchedEffect(player.value.currentTrack?.id) { clearStaleIssue(playbackIssue, services, player) }
    // Saves the playback snapshot again whenever the queue's ids or their order change.
    LaunchedEffect(snapshotQueueIds) { playbackSnapshotSaver(services, player, snapshotQueueIds, activePlaylistId, persistence) }
    // Restarts on each new sleep timer value to carry it into the player state.
    LaunchedEffect(sleepTimer.value, block = SleepTimerSync(player, sleepTimer))
    // Lyrics, translations and the assistant's view of the app.
    LaunchedEffect(player.value.currentTrack?.id) { lyricSession.lyricsLoader(player) }
    LaunchedEffect(player.value.currentTrack?.id) { clearAndReloadLyrics(features) }
    // Translations reload when the lyrics state changes or when the translation language setting
    // changes.
    LaunchedEffect(lyricsState.value, features.settings.translationLanguage) { reloadTranslations(features) }
    LaunchedEffect(importedTracks.value, playlists.value, initialLoadInProgress.value) {
        syncLibrarySnapshot(services, initialLoadInProgress, importedTracks, playlists)
    }
    // Keyed on the whole player state, so any change to it, progress updates included, restarts
    // this sync.
    LaunchedEffect(player.value, destination.value) { syncUiContext(persistence, services, player, destination) }
    // Keyed on whether the assistant's task is running. While the assistant is absent the key
    // stays null.
    LaunchedEffect(featureTaskState?.task?.running) { reloadLibraryIfIdle(featureTaskState, features, initialLoadInProgress) }
    LaunchedEffect(automaticAction?.id) { runAutomaticAction(automaticAction, features, services) }
    // Restarts the recommendation loop when the foreground state changes, when features finish
    // loading, when the initial load ends, or when recommendations are switched on or off.
    LaunchedEffect(foreground.value, features.loaded, initialLoadInProgress.value, features.settings.recommendationsEnabled) {
        recommendationLoop(features, services, persistence, foreground, initialLoadInProgress)
    }
    // Re-checks the tutorial step whenever the step, the settings, the library, the playlists or
    // the current track change.
    LaunchedEffect(tutorial.step, features.settings, importedTracks.value, playlists.value, player.value.currentTrack) {
        checkTutorialStep(tutorial, features, importedTracks, player, playlists)
    }
    LaunchedEffect(features.instantNavigation) { resetInstantNavigation(features) }
    // Clears held keys when the app's foreground state changes, so a key released while the app
    // was in the background does not stay counted as pressed.
    LaunchedEffect(foreground.value) { clearPressedShortcuts(pressedShortcuts) }

    // These disposables tie the playback store, the queue session and the feature controller to
    // App's time in composition.
    DisposableEffect(Unit) { PlaybackLifetimeDisposable(playback, applicationLifetime) }
    DisposableEffect(queueSession) { QueueSessionDisposable(queueSession) }
    DisposableEffect(features) { FeatureDisposer(features) }

    // Hooks and mirrors that only the root can supply.
    SideEffect {
        features.onReload = { refreshLibrary(services, importedTracks, playlists, customQueue, player) }
        features.beforeTask = { persistence.run {} }
        features.onPlay = { track, queue -> startTrack(queueSession, player, track, queue) }
        features.onQueueNext = PlayNextReference(queueSession)
        // Appends to the current queue and keeps the first copy of each id. For example, [a, b]
        // plus [b, c] gives [a, b, c].
        features.onAppendQueue = { tracks -> queueState.customQueue = (queueState.queue + tracks).distinctBy(Track::id) }
        features.onNavigate = { destination.value = it }
        features.onAction = { handleAssistantAction(it, queueSession, features, services, playback, destination, player, tutorial) }
        // Switches auto loudness to the opposite of the player's current value.
        features.onToggleBalance = { scope.launch { applyAutoLoudness(services, !player.value.autoLoudness, playback, activePlaylistId) } }
        features.onAudioPresetSelected = { preset ->
            playback.setAudioEffectPreset(preset)
            scope.launch { persistAudioEffectPreset(services, preset) }
        }
        // The gain is applied at once and then saved for the current track id, which is null when
        // no track is loaded.
        features.onPreampChange = { gain ->
            playback.setGain(gain)
            scope.launch { persistTrackGain(player.value.currentTrack?.id, services, gain) }
        }
        // The calibrated gain is applied in any case but saved only when a track is loaded.
        features.onCalibratedGain = { gain ->
            playback.setGain(gain, calibrated = true)
            player.value.currentTrack?.let { scope.launch { services.saveTrackCalibratedGain(it.id, gain) } }
        }
        features.library = importedTracks.value
        features.playlists = playlists.value
        features.player = player.value
        features.lyrics = lyricsState.value
        tutorial.onNavigate = { destination.value = it }
        tutorial.currentDestination = destination.value
        tutorial.hasTrack = player.value.currentTrack != null
    }

    // editPlaylist rewrites only the playlist with a matching id. An unknown id leaves the list as
    // it was, but it is still shown and queued for saving.
    fun savePlaylists(updated: List<Playlist>) = persistPlaylists(persistence, playlists, services, updated)
    fun editPlaylist(id: String, edit: (Playlist) -> Playlist) = savePlaylists(playlists.value.map { if (it.id == id) edit(it) else it })

    val isDark = themeMode.value == ThemeMode.Dark
    val palette = if (isDark) DarkResonanceColors else LightResonanceColors
    // The system bars are updated on the first composition and on every theme switch.
    LaunchedEffect(isDark) { services.updateSystemBars(isDark) }
    // The providers make the feature controller, the tutorial, the palette, motion and foreground
    // flags and the back dispatcher available to everything inside LibraryShell and the dialogs.
    CompositionLocalProvider(
        LocalMusicFeatures provides features,
        LocalTutorial provides tutorial,
        LocalResonanceColors provides palette,
        LocalContentColor provides palette.textPrimary,
        LocalReducedMotion provides services.systemReduceMotion,
        LocalAppForeground provides foreground.value,
        LocalUiBackDispatcher provides backDispatcher,
    ) {
        MaterialTheme(colorScheme = if (isDark) darkColorScheme() else lightColorScheme()) {
            // The preview handler sees key events before any child does, and onKeyEvent sees those
            // left unconsumed after the children. The box must be focusable and hold keyboardFocus
            // for either to fire.
            BoxWithConstraints(
                Modifier
                    .fillMaxSize()
                    .onPreviewKeyEvent(KeyShortcutHandler(services, features, pressedShortcuts, playback, queueSession, player))
                    .onKeyEvent(ShortcutKeyHandler(pressedShortcuts, services, features, destination))
                    .focusRequester(keyboardFocus)
                    .focusable(),
            ) {
                // LibraryShell gets the shared state and reports user actions back through the
                // callbacks below. Most callbacks update state at once and save in the background.
                LibraryShell(
                    destination = destination.value,
                    onDestinationChange = { destination.value = it },
                    playlists = playlists.value,
                    libraryTracks = importedTracks.value,
                    playerState = player.value,
                    playbackQueue = playbackQueue,
                    lyricsState = lyricsState.value,
                    onTogglePlay = { playback.requestPlaying(!player.value.isPlaying) },
                    onPrevious = { moveInQueue(queueSession, -1) },
                    onNext = { moveInQueue(queueSession, 1) },
                    onToggleShuffle = {
                        val shuffle = !player.value.shuffleEnabled
                        player.value = player.value.copy(shuffleEnabled = shuffle)
                        services.setPlaybackMode(shuffle, player.value.repeatMode)
                        modeWriter.save(shuffle, player.value.repeatMode)
                    },
                    onCycleRepeat = {
                        val repeat = RepeatMode.entries[(player.value.repeatMode.ordinal + 1) % RepeatMode.entries.size]
                        player.value = player.value.copy(repeatMode = repeat)
                        services.setPlaybackMode(player.value.shuffleEnabled, repeat)
                        modeWriter.save(player.value.shuffleEnabled, repeat)
                    },
                    onSeek = { fraction ->
                        services.seekTo(fraction)
                        player.value = player.value.copy(progress = fraction)
                    },
                    onTrackSelected = { track, queue -> startTrack(queueSession, player, track, queue) },
                    onPlayList = ShufflePlaybackStarter(queueSession),
                    selectedPlaylistId = selectedPlaylistId.value,
                    userPlaylists = playlists.value.filter { it.id != DAILY_PLAYLIST_ID },
                    onPlaylistSelected = { selectPlaylist(preferences, selectedPlaylistId, previewMode, it) },
                    onPlaylistMembershipChange = { track, playlistId, member ->
                        editPlaylist(playlistId) { playlist ->
                            playlist.copy(tracks = if (member) (playlist.tracks + track).distinctBy(Track::id) else playlist.tracks.filterNot { it.id == track.id })
                        }
                        if (member) scope.launch { retainTrack(services, track) }
                    },
                    onRenamePlaylist = { id, name -> editPlaylist(id) { it.copy(name = name) } },
                    onDeletePlaylist = { id -> savePlaylists(playlists.value.filterNot { it.id == id }) },
                    onDeleteLocalTrack = { track ->
                        operationInProgress.value = true
                        tasks.scope.launch {
                            // operationInProgress is set to true before the launch, so the screen
                            // shows the busy state even before the deletion starts.
                            deleteTrackAndReload(track, services, operationInProgress, player, importMessage, customQueue, persistence, playlists, importedTracks)
                        }
                    },
                    onToggleFavorite = { track ->
                        scope.launch {
                            // track is the value from before the toggle, so the flag written here
                            // is its negation.
                            services.setTrackFavorite(track.id, !track.isFavorite)
                            // Retains the track only when it is becoming a favorite.
                            if (!track.isFavorite) retainTrack(services, track)
                            // Calls the refresh hook assigned in the SideEffect, which reloads the
                            // library, playlists and custom queue.
                            features.onReload()
                        }
                    },
                    onRefreshLyrics = { player.value.currentTrack?.let { scope.launch { loadLyrics(lyricSession, it) } } },
                    libraryLocation = services.libraryLocation,
                    onCreatePlaylist = { showCreatePlaylist.value = true },
                    onImport = { convert ->
                        tasks.scope.launch {
                            // Runs in tasks.scope, so closing the application tasks can stop the
                            // import.
                            importMusic(convert, musicImport, operationInProgress, syncInProgress, playlists, importedTracks, persistence, services, previewMode, destination, importMessage)
                        }
                    },
                    onExportSync = { syncDialog.value = SyncAction.Export },
                    onImportSync = { syncDialog.value = SyncAction.Import },
                    onExitPreview = { previewMode.value = false },
                    compactLayout = maxWidth < 600.dp,
                    mode = themeMode.value,
                    onThemeModeChange = { themeMode.value = it; preferences.theme(it) },
                    config = deepSeekConfig.value,
                    onConfigChange = { deepSeekConfig.value = it; scope.launch { saveConfig(services, it) } },
                    onDeepSeekTest = { testConfig(services, it) },
                    searchQuery = searchQuery.value,
                    onSearchQueryChange = { searchQuery.value = it },
                    onTracksSelected = { tracks -> tracks.firstOrNull()?.let { startTrack(queueSession, player, it, tracks) } },
                    onTracksAdded = { tracks -> features.onAppendQueue(tracks) },
                    onPlaylistTracksReordered = { tracks, id -> editPlaylist(id) { it.copy(tracks = tracks) } },
                    onPreampChange = { features.onPreampChange(it) },
                    onOpenSources = { destination.value = LibraryDestination.Sources },
                    onOpenStorage = { destination.value = LibraryDestination.Storage },
                    onOpenSmartManager = { destination.value = LibraryDestination.SmartManager },
                    onOpenTasteRadar = { destination.value = LibraryDestination.TasteRadar },
                    onOpenImport = { destination.value = LibraryDestination.Import },
                    onOpenPlaylistArchive = { destination.value = LibraryDestination.PlaylistArchive },
                    onSeekToMillis = { millis ->
                        val seconds = player.value.currentTrack?.let { durationTextToSeconds(it.durationText) } ?: 0
                        if (seconds > 0) services.seekTo((millis / 1000f / seconds).coerceIn(0f, 1f))
                    },
                    onClearQueue = ClearQueueReference(queueSession),
                    audioEffectsEnabled = true,
                    onSaveTrackMetadata = { track, title, artist, album, _ ->
                        scope.launch { editTrackMetadataAndReload(services, track, title, artist, album, features) }
                    },
                    onAudioPresetSelected = { features.onAudioPresetSelected(it) },
                    onTrackShare = services::shareTrack,
                    onEqualizerReset = {
                        player.value.currentTrack?.let { scope.launch { resetTrackGain(services, it, playback, player, activePlaylistId) } }
                    },
                    appVersion = APP_VERSION,
                    showHints = !tutorial.progress.quickCompleted,
                    onRemoveFromQueue = RemoveFromQueueReference(queueSession),
                    onMoveInQueue = MoveTrackInQueueReference(queueSession),
                    onSleepTimer = services::setSleepTimer,
                    onVolume = { volume ->
                        playback.setVolume(volume)
                        persistence.submitLatest("volume") { persistGlobalVolume(services, volume) }
                    },
                    onSpeed = services::setPlaybackSpeed,
                    onLyricOffset = { delta ->
                        val track = player.value.currentTrack
                        val lyrics = (lyricsState.value as? LyricsUiState.Ready)?.lyrics
                        if (track != null && lyrics != null) {
                            // Saves and applies the offset only when a track is loaded and its
                            // lyrics are Ready. In every other state the call does nothing.
                            scope.launch { saveAndApplyLyricOffset(services, track, lyrics, delta, lyricSession, features, player) }
                        }
                    },
                    onToggleFloatingLyrics = FloatingLyricsToggle(features),
                    onBatchDelete = { tracks ->
                        tasks.scope.launch {
                            // Like single deletion, the batch runs in tasks.scope and reloads the
                            // library when it finishes.
                            runBatchDeleteTracks(services, tracks, operationInProgress, player, importMessage, customQueue, playlists, importedTracks, persistence)
                        }
                    },
                )

                // Stacks the import progress snackbar above the message snackbar at the bottom of
                // the screen.
                Column(Modifier.align(Alignment.BottomCenter).padding(16.dp)) {
                    // The progress snackbar shows only while the platform reports a non-null
                    // import progress.
                    services.importProgress.collectAsState().value?.let { progress ->
                        Snackbar(action = { TextButton(CancelImportAction(services)) { Text("取消") } }) {
                            Column {
                                // trim drops the separating space when the stage or the file name
                                // is empty.
                                Text("${progress.stage} ${progress.fileName}".trim())
                                // A progress bar is drawn only when the fraction is known.
                                progress.fraction?.let { LinearProgressIndicator(progress = { it }) }
                            }
                        }
                    }
                    (importMessage.value ?: features.message.takeIf { it.isNotBlank() })?.let { text ->
                        Snackbar(action = { TextButton({ importMessage.value = null; features.message = "" }) { Text("知道了") } }) { Text(text) }
                    }
                }
            }

            // The tutorial dialogs are marked ready only once the initial load has finished.
            TutorialDialogs(tutorial, ready = !initialLoadInProgress.value)
            // Drawn here, not in the import page, so the form stays open when the tutorial's coach moves on to another page.
            if (features.showVideoImport) VideoImportDialog(features)
            AssistantDeletionPrompt(features)
            OverlayPermissionPrompt(features)
            // A screenshot draft is shown unless its id matches the one the feature controller has
            // marked hidden.
            featureTaskState?.screenshotDraft?.takeIf { it.id != features.hiddenScreenshotDraftId }?.let { ScreenshotImportDialog(it) }
            // On confirm, the dialog closes and a new playlist is appended. It gets a random UUID
            // id, the trimmed name and no tracks, and the hash of the untrimmed name is passed as
            // its last argument.
            if (showCreatePlaylist.value) {
                CreatePlaylistDialog(
                    onDismiss = { showCreatePlaylist.value = false },
                    onConfirm = { name ->
                        showCreatePlaylist.value = false
                        savePlaylists(playlists.value + Playlist(UUID.randomUUID().toString(), name.trim(), "", emptyList(), name.hashCode()))
                    },
                )
            }
            // On confirm, the sync dialog closes, the running action is recorded, the progress
            // dialog opens, and SyncTask runs in tasks.scope. A null playlist id is passed as an
            // empty string.
            syncDialog.value?.let { action ->
                SyncPackageDialog(
                    isExport = action == SyncAction.Export,
                    playlists = playlists.value,
                    onDismiss = { syncDialog.value = null },
                    onConfirm = { playlistId ->
                        syncDialog.value = null
                        syncInProgress.value = action
                        showSyncProgress.value = true
                        tasks.scope.launch {
                            SyncTask(
                                action, services, playlistId.orEmpty(), persistence, importMessage, importedTracks, playlists,
                                selectedPlaylistId, preferences, syncResult, syncInProgress, showSyncProgress, previewMode,
                            ).run()
                        }
                    },
                )
            }
            // Dismissing the progress dialog only hides it. syncInProgress keeps its value until
            // the task itself changes it.
            if (showSyncProgress.value) {
                SyncPackageProgressDialog(exporting = syncInProgress.value == SyncAction.Export, onDismiss = { showSyncProgress.value = false })
            }
            // The result dialog stays open until dismissed, and it can open the export location.
            syncResult.value?.let { outcome ->
                SyncPackageResultDialog(outcome, onDismiss = { syncResult.value = null }, onOpenLocation = OpenExportLocation(services))
            }
            // Redownloading and relocating each run in scope with the saved restore. Finding a
            // source instead closes the dialog, fills the online search with the title and the
            // artist, and opens Discover.
            pendingRestore.value?.let { restore ->
                MissingAudioDialog(
                    restore, features, onDismiss = { pendingRestore.value = null },
                    onRedownload = { scope.launch { restoreDownloadedTrack(services, restore.track, features, restore, pendingRestore, queueSession, player) } },
                    onRelocate = { scope.launch { replaceAudioAndStartTrack(services, restore.track, features, restore, pendingRestore, queueSession, player) } },
                    onFindSource = {
                        pendingRestore.value = null
                        features.searchQuery = "${restore.track.title} ${restore.track.artist}"
                        features.searchOnline = true
                        destination.value = LibraryDestination.Discover
                    },
                )
            }
            // Only issues that interrupt playback open a dialog. Retry clears the issue and asks
            // the player to resume, and the other button only clears it.
            playbackIssue.value?.takeIf { it.interruptsPlayback }?.let { issue ->
                FrostedAlertDialog(
                    onDismissRequest = { playbackIssue.value = null },
                    confirmButton = {
                        TextButton({ playbackIssue.value = null; playback.requestPlaying(true) }, content = ComposableSingletonsPlaybackErrorDialog.retryText)
                    },
                    dismissButton = { TextButton({ playbackIssue.value = null }, content = ComposableSingletonsPlaybackErrorDialog.acknowledgeText) },
                    text = { Text(issue.message) },
                )
            }
        }
    }
}

/** Offered when a track's audio is gone: download it again, relocate the file, or look for it elsewhere. */
@Composable
private fun MissingAudioDialog(
    restore: PendingTrackRestore,
    features: MusicFeatureController,
    onDismiss: () -> Unit,
    onRedownload: () -> Unit,
    onRelocate: () -> Unit,
    onFindSource: () -> Unit,
) {
    // The redownload option exists only when the feature controller has an assistant. Relocating
    // and finding a source are always offered.
    val canRedownload = features.assistant != null
    // Every button calls its own handler. Closing the dialog is left to those handlers and to
    // onDismiss.
    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Column(horizontalAlignment = Alignment.End) {
                if (canRedownload) TextButton(onRedownload, content = redownloadAndPlayLabel)
                TextButton(onRelocate, content = relocateLocalFileLabel)
                TextButton(onFindSource, content = findAlternateSourceLabel)
            }
        },
        dismissButton = { TextButton(onDismiss, content = closeLabel) },
        text = { Text("${restore.track.title} 的音频文件已不可用") },
    )
}
