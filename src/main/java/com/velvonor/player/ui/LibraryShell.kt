/*
 * Builds the top-level library screen: it tracks whether the now-playing overlay is shown, lets an
 * active tutorial open or close that overlay, installs back handlers that send each destination to
 * its parent page, and wraps everything in glass and back-dispatcher providers before handing
 * state and callbacks to libraryShellContent. The overlay flag is one MutableState written by the
 * content, the tutorial effect, handlePick and a back handler alike. Requests for Playing made
 * through handlePick never reach onDestinationChange; they open the overlay instead, and only
 * while a track is current.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.velvonor.player.design.LocalGlassState
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.DeepSeekTestResult
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.SleepTimerOption
import com.velvonor.player.model.ThemeMode
import com.velvonor.player.model.Track
import com.velvonor.player.platform.KeyboardBackNavigation
import com.velvonor.player.platform.LocalUiBackDispatcher
import com.velvonor.player.platform.ResonanceBackHandler
import com.velvonor.player.platform.UiBackDispatcher
import com.velvonor.player.tutorial.TutorialCompletion
import dev.chrisbanes.haze.rememberHazeState

private const val MotionQuick = 160
private const val MotionStandard = 280

/**
 * Pairs each top-level destination with its label and icon; list order is kept as written.
 */
internal val destinationItems = listOf(
    DestinationItem(LibraryDestination.Library, "音乐库", Icons.Default.LibraryMusic),
    DestinationItem(LibraryDestination.Assistant, "音乐助手", Icons.Default.AutoAwesome),
    DestinationItem(LibraryDestination.Profile, "工具", Icons.Default.GridView),
)

/**
 * The back handlers below use their own destination lists, so adding a page to this set does not
 * change where back leads from it.
 */
internal val profileSubPages = setOf(
    LibraryDestination.Sources, LibraryDestination.Storage,
    LibraryDestination.SmartManager, LibraryDestination.TasteRadar,
    LibraryDestination.Import, LibraryDestination.PlaylistArchive,
    LibraryDestination.Settings, LibraryDestination.Tasks,
    LibraryDestination.AudioHelp, LibraryDestination.About,
    LibraryDestination.Tutorial,
)

// Top-level layout of the library shell: sets up the shell's state, tutorial hooks,
// back handling and glass/back dispatch providers, then hands the content over to
// the library body.
@Composable
fun LibraryShell(
    destination: LibraryDestination,
    onDestinationChange: (LibraryDestination) -> Unit,
    playlists: List<Playlist>,
    libraryTracks: List<Track>,
    playerState: PlayerState,
    playbackQueue: List<Track>,
    lyricsState: LyricsUiState,
    onTogglePlay: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onToggleShuffle: () -> Unit,
    onCycleRepeat: () -> Unit,
    onSeek: (Float) -> Unit,
    onTrackSelected: (Track, List<Track>) -> Unit = { _, _ -> },
    onPlayList: ((List<Track>) -> Unit)? = null,
    selectedPlaylistId: String?,
    userPlaylists: List<Playlist>,
    onPlaylistSelected: (String?) -> Unit,
    onPlaylistMembershipChange: (Track, String, Boolean) -> Unit,
    onRenamePlaylist: (String, String) -> Unit,
    onDeletePlaylist: (String) -> Unit,
    onDeleteLocalTrack: (Track) -> Unit,
    onToggleFavorite: (Track) -> Unit,
    onRefreshLyrics: () -> Unit,
    onRetryLyrics: () -> Unit = onRefreshLyrics,
    libraryLocation: String,
    onCreatePlaylist: () -> Unit,
    onImport: (Boolean) -> Unit,
    onExportSync: () -> Unit,
    onImportSync: () -> Unit,
    onExitPreview: () -> Unit,
    compactLayout: Boolean,
    mode: ThemeMode = ThemeMode.Dark,
    onThemeModeChange: (ThemeMode) -> Unit = {},
    config: DeepSeekConfig = DeepSeekConfig(),
    onConfigChange: (DeepSeekConfig) -> Unit = {},
    onDeepSeekTest: suspend (DeepSeekConfig) -> DeepSeekTestResult = { DeepSeekTestResult(false, "") },
    searchQuery: String? = null,
    onSearchQueryChange: (String?) -> Unit = {},
    onTracksSelected: (List<Track>) -> Unit = {},
    onTracksAdded: (List<Track>) -> Unit = {},
    onPlaylistTracksReordered: (List<Track>, String) -> Unit = { _, _ -> },
    onPreampChange: (Float) -> Unit = {},
    onBassChange: (Float) -> Unit = {},
    onTrebleChange: (Float) -> Unit = {},
    onOpenSources: () -> Unit = {},
    onOpenStorage: () -> Unit = {},
    onOpenSmartManager: () -> Unit = {},
    onOpenTasteRadar: () -> Unit = {},
    onOpenImport: (() -> Unit)? = null,
    onOpenPlaylistArchive: () -> Unit = {},
    onSeekToMillis: (Long) -> Unit = {},
    onTrackInfo: (Track) -> Unit = {},
    onClearQueue: (() -> Unit)? = null,
    audioEffectsEnabled: Boolean = false,
    onSaveTrackMetadata: (Track, String, String, String, Boolean) -> Unit = { _, _, _, _, _ -> },
    onAudioPresetSelected: (AudioEffectPreset) -> Unit = {},
    onTrackEdit: (Track) -> Unit = {},
    onTrackShare: (Track) -> Unit = {},
    onEqualizerReset: () -> Unit = {},
    onPageChanged: (Int, Int) -> Unit = { _, _ -> },
    appVersion: String?,
    showHints: Boolean,
    onRemoveFromQueue: (Track) -> Unit = {},
    onMoveInQueue: (Int, Int) -> Unit = { _, _ -> },
    onSleepTimer: (SleepTimerOption) -> Unit = {},
    onVolume: (Float) -> Unit = {},
    onSpeed: (Float) -> Unit = {},
    onLyricOffset: (Long) -> Unit = {},
    onToggleFloatingLyrics: () -> Unit = {},
    onBatchDelete: (List<Track>) -> Unit = { it.forEach(onDeleteLocalTrack) },
) {
    // Saveable, so the overlay flag survives recreation; the MutableState itself, not just its
    // value, is passed to the content so it can open or close the overlay too.
    val showNowPlayingState = rememberSaveable { mutableStateOf(false) }
    var showNowPlaying by showNowPlayingState

    // Starts null on every new composition, since it uses plain remember rather than
    // rememberSaveable; the content receives the holder and decides what it stores.
    val pendingUiState = remember { mutableStateOf<Any?>(null) }

    // Skips the first composition, so a restored overlay flag is kept; later destination changes
    // clear it unless destination is Playing.
    var destinationSeen by remember { mutableStateOf(false) }
    // Runs on first composition and again on each destination change. Because destinationSeen is
    // not saveable, it is false again after recreation, so a restored true flag survives that
    // first run; a later move from Library to Settings then clears it, while a move to Playing
    // keeps it.
    LaunchedEffect(destination) {
        if (destinationSeen && destination != LibraryDestination.Playing) showNowPlaying = false
        destinationSeen = true
    }

    // Holder handed to the content as restored; like pendingUiState it starts null and is not
    // saved.
    val restoredUiState = remember { mutableStateOf<Any?>(null) }

    val tutorial = LocalTutorial.current

    // Records that the tutorial set the overlay, so the overlay is closed when the tutorial stops
    // only if the tutorial was the one controlling it; an overlay opened by the user outside a
    // tutorial is left alone.
    var tutorialDriving by remember { mutableStateOf(false) }
    // Restarts when the tutorial's location request, active chapter or current track id changes; a
    // change of step alone does not restart it.
    LaunchedEffect(tutorial?.locationRequest, tutorial?.activeChapterId, playerState.currentTrack?.id) {
        when {
            // tutorial is a local val, so the null check on tutorial?.step smart-casts tutorial to
            // non-null in this branch.
            tutorial?.step != null -> {
                tutorialDriving = true
                // The overlay opens only when the step targets Playing and a track is current; for
                // example, a Playing step with no current track sets it to false, matching
                // handlePick, which also refuses to open it without a track.
                showNowPlaying =
                    tutorial.step?.destination == LibraryDestination.Playing && playerState.currentTrack != null
            }
            // No step any more, but the tutorial had been driving: close the overlay and give
            // control back. With neither a step nor earlier driving, nothing changes.
            tutorialDriving -> {
                showNowPlaying = false
                tutorialDriving = false
            }
        }
    }

    // Keyed on the flag, so the tutorial gets PlayerOpened on each switch to true, and also on
    // first composition when a restored flag is already true.
    LaunchedEffect(showNowPlaying) {
        if (showNowPlaying) tutorial?.event(TutorialCompletion.PlayerOpened)
    }

    // Keyed on playerState so the lambda reads the current track; a new lambda is built whenever
    // playerState or onDestinationChange changes.
    val handlePick = remember(playerState, onDestinationChange) {
        { target: LibraryDestination ->
            if (target == LibraryDestination.Playing) {
                if (playerState.currentTrack != null) showNowPlaying = true
            } else onDestinationChange(target)
            // Pins the lambda's result to Unit whatever the branch expressions return.
            Unit
        }
    }

    // Back navigation: Tutorial and AudioHelp return to Settings; Import, PlaylistArchive,
    // Settings and About return to Profile; every other page except Library returns to Library.
    ResonanceBackHandler(destination == LibraryDestination.Tutorial || destination == LibraryDestination.AudioHelp) {
        // The three destination conditions cover disjoint sets, so at most one of these handlers
        // is enabled for any destination.
        onDestinationChange(LibraryDestination.Settings)
    }
    ResonanceBackHandler(destination in listOf(LibraryDestination.Import, LibraryDestination.PlaylistArchive, LibraryDestination.Settings, LibraryDestination.About)) {
        onDestinationChange(LibraryDestination.Profile)
    }
    // Covers every destination not named above, Playing and the Sources-style sub-pages included,
    // so back from Sources lands on Library; at Library none of the three is enabled. The
    // exclusion list repeats the two lists above, so a page added to either must be added here
    // too, or two handlers will be enabled at once.
    ResonanceBackHandler(destination != LibraryDestination.Library && destination !in listOf(LibraryDestination.Tutorial, LibraryDestination.AudioHelp, LibraryDestination.Import, LibraryDestination.PlaylistArchive, LibraryDestination.Settings, LibraryDestination.About)) {
        onDestinationChange(LibraryDestination.Library)
    }
    // While the overlay is open, this handler and one of the destination handlers can both be
    // enabled.
    ResonanceBackHandler(showNowPlaying) { showNowPlaying = false }

    // Reuse the caller's glass (haze) state when one is provided; otherwise fall back to a local one.
    val hazeState = LocalGlassState.current ?: rememberHazeState()
    // Back dispatcher provided to the shell's content: the caller's when it provides one, so the
    // shell's own handlers above (which read the caller's) share it.
    val backDispatcher = LocalUiBackDispatcher.current ?: remember { UiBackDispatcher() }
    // Escape (KeyShortcutHandler) goes back through the same dispatcher.
    SideEffect { KeyboardBackNavigation.dispatcher = backDispatcher }
    // Content below reads the same haze state and back dispatcher that this function resolved,
    // whether they came from the caller or were created here.
    CompositionLocalProvider(
        LocalGlassState provides hazeState,
        LocalUiBackDispatcher provides backDispatcher,
    ) {
    // Fills the available space and paints the canvas color behind the content, which is called
    // within the BoxWithConstraints content block.
    BoxWithConstraints(Modifier.fillMaxSize().background(ResonanceColors.canvas)) {
        // Passes handlePick instead of onDestinationChange so Playing opens the overlay, and
        // passes the overlay, pending and restored holders as mutable states; every other callback
        // and value goes through unchanged.
        libraryShellContent(
            playerState = playerState, hazeState = hazeState,
            showNowPlaying = showNowPlayingState, tutorial = tutorial,
            destination = destination, handlePick = handlePick,
            playlists = playlists, libraryTracks = libraryTracks,
            onTrackSelected = onTrackSelected, onToggleShuffle = onToggleShuffle,
            onPlayList = onPlayList, selectedPlaylistId = selectedPlaylistId,
            searchQuery = searchQuery,
            userPlaylists = userPlaylists, onPlaylistSelected = onPlaylistSelected,
            onPlaylistMembershipChange = onPlaylistMembershipChange,
            onRenamePlaylist = onRenamePlaylist, onDeletePlaylist = onDeletePlaylist,
            onDeleteLocalTrack = onDeleteLocalTrack, onToggleFavorite = onToggleFavorite,
            libraryLocation = libraryLocation, onCreatePlaylist = onCreatePlaylist,
            onImport = onImport, onExportSync = onExportSync,
            onImportSync = onImportSync, onExitPreview = onExitPreview,
            compactLayout = compactLayout, mode = mode, onThemeModeChange = onThemeModeChange,
            config = config, onConfigChange = onConfigChange,
            onDeepSeekTest = onDeepSeekTest, appVersion = appVersion,
            onSearchQueryChange = onSearchQueryChange,
            onTracksSelected = onTracksSelected, onTracksAdded = onTracksAdded,
            onPlaylistTracksReordered = onPlaylistTracksReordered,
            onPreampChange = onPreampChange, onBassChange = onBassChange,
            onTrebleChange = onTrebleChange, pendingUiState = pendingUiState,
            onOpenSources = onOpenSources, onOpenStorage = onOpenStorage,
            onOpenSmartManager = onOpenSmartManager,
            onOpenTasteRadar = onOpenTasteRadar, onOpenImport = onOpenImport,
            onOpenPlaylistArchive = onOpenPlaylistArchive,
            playbackQueue = playbackQueue, lyricsState = lyricsState,
            onSeek = onSeek, onTogglePlay = onTogglePlay,
            onPrevious = onPrevious, onNext = onNext,
            onCycleRepeat = onCycleRepeat, onRefreshLyrics = onRefreshLyrics,
            onRetryLyrics = onRetryLyrics, onSeekToMillis = onSeekToMillis,
            onTrackInfo = onTrackInfo, onClearQueue = onClearQueue,
            audioEffectsEnabled = audioEffectsEnabled,
            onSaveTrackMetadata = onSaveTrackMetadata,
            onAudioPresetSelected = onAudioPresetSelected, onTrackEdit = onTrackEdit,
            onTrackShare = onTrackShare, onEqualizerReset = onEqualizerReset,
            onPageChanged = onPageChanged, restored = restoredUiState,
            showHints = showHints, onRemoveFromQueue = onRemoveFromQueue, onMoveInQueue = onMoveInQueue,
            onSleepTimer = onSleepTimer, onVolume = onVolume, onSpeed = onSpeed, onLyricOffset = onLyricOffset,
            onToggleFloatingLyrics = onToggleFloatingLyrics, onBatchDelete = onBatchDelete,
        )
    }
    }
}
