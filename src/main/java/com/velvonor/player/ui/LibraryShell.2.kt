/*
 * Lays out the library screen and its expandable now-playing player inside a constraints box,
 * choosing a window class from the available size. libraryShellContent keeps local state for the
 * open library detail, the track being edited and the track whose details are shown, and wires its
 * many callbacks into the library content, the shell layout and the expanded player pane. The
 * player is expanded only while the expansion flag is set and there is a track to show: either the
 * current one or a remembered earlier one. The track-details and edit dialogs appear while their
 * state holds a track and close when it is cleared. Small private helpers read and write these
 * MutableState holders.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.velvonor.player.design.FrostedBackdrop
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
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource

private fun readLibraryDetail(state: MutableState<LibraryDetail?>): LibraryDetail? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTrack(state: MutableState<Track?>): Track? = state.value

private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onLibraryDestinationSelected(
    state: PlayerState,
    onDestinationChange: (LibraryDestination) -> Unit,
    playerExpanded: MutableState<Boolean>,
    target: LibraryDestination
) {
    if (target == LibraryDestination.Playing && state.currentTrack != null) {
        writeFlag(playerExpanded, true)
    } else {
        onDestinationChange(target)
    }
}

@Composable
internal fun BoxWithConstraintsScope.libraryShellContent(
    playerState: PlayerState,
    hazeState: HazeState,
    showNowPlaying: MutableState<Boolean>,
    tutorial: TutorialController?,
    destination: LibraryDestination,
    handlePick: (LibraryDestination) -> Unit,
    playlists: List<Playlist>,
    libraryTracks: List<Track>,
    onTrackSelected: (Track, List<Track>) -> Unit,
    onToggleShuffle: () -> Unit,
    onPlayList: ((List<Track>) -> Unit)?,
    selectedPlaylistId: String?,
    searchQuery: String?,
    userPlaylists: List<Playlist>,
    onPlaylistSelected: (String?) -> Unit,
    onPlaylistMembershipChange: (Track, String, Boolean) -> Unit,
    onRenamePlaylist: (String, String) -> Unit,
    onDeletePlaylist: (String) -> Unit,
    onDeleteLocalTrack: (Track) -> Unit,
    onToggleFavorite: (Track) -> Unit,
    libraryLocation: String,
    onCreatePlaylist: () -> Unit,
    onImport: (Boolean) -> Unit,
    onExportSync: () -> Unit,
    onImportSync: () -> Unit,
    onExitPreview: () -> Unit,
    compactLayout: Boolean,
    mode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    config: DeepSeekConfig,
    onConfigChange: (DeepSeekConfig) -> Unit,
    onDeepSeekTest: suspend (DeepSeekConfig) -> DeepSeekTestResult,
    appVersion: String?,
    onSearchQueryChange: (String?) -> Unit,
    onTracksSelected: (List<Track>) -> Unit,
    onTracksAdded: (List<Track>) -> Unit,
    onPlaylistTracksReordered: (List<Track>, String) -> Unit,
    onPreampChange: (Float) -> Unit,
    onBassChange: (Float) -> Unit,
    onTrebleChange: (Float) -> Unit,
    pendingUiState: MutableState<Any?>,
    onOpenSources: () -> Unit,
    onOpenStorage: () -> Unit,
    onOpenSmartManager: () -> Unit,
    onOpenTasteRadar: () -> Unit,
    onOpenImport: (() -> Unit)?,
    onOpenPlaylistArchive: () -> Unit,
    playbackQueue: List<Track>,
    lyricsState: LyricsUiState,
    onSeek: (Float) -> Unit,
    onTogglePlay: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onCycleRepeat: () -> Unit,
    onRefreshLyrics: () -> Unit,
    onRetryLyrics: () -> Unit,
    onSeekToMillis: (Long) -> Unit,
    onTrackInfo: (Track) -> Unit,
    onClearQueue: (() -> Unit)?,
    audioEffectsEnabled: Boolean,
    onSaveTrackMetadata: (Track, String, String, String, Boolean) -> Unit,
    onAudioPresetSelected: (AudioEffectPreset) -> Unit,
    onTrackEdit: (Track) -> Unit,
    onTrackShare: (Track) -> Unit,
    onEqualizerReset: () -> Unit,
    onPageChanged: (Int, Int) -> Unit,
    restored: MutableState<Any?>,
    showHints: Boolean,
    onRemoveFromQueue: (Track) -> Unit,
    onMoveInQueue: (Int, Int) -> Unit,
    onSleepTimer: (SleepTimerOption) -> Unit,
    onVolume: (Float) -> Unit,
    onSpeed: (Float) -> Unit,
    onLyricOffset: (Long) -> Unit,
    onToggleFloatingLyrics: () -> Unit,
    onBatchDelete: (List<Track>) -> Unit,
) {
    // The open library detail (sidebar favourites or playlist) and the track being edited.
    val detailState = remember { mutableStateOf<LibraryDetail?>(null) }
    val editingTrack = remember { mutableStateOf<Track?>(null) }
    // Storing the track is what makes EditTrackDialog appear further down; the track is then also
    // passed on to the caller's onTrackEdit.
    val onEditTrack: (Track) -> Unit = { editingTrack.value = it; onTrackEdit(it) }
    // The track whose details (歌曲详情) are shown.
    val infoTrack = remember { mutableStateOf<Track?>(null) }
    // Works like onEditTrack: setting infoTrack opens TrackDetailsDialog, and the caller's
    // onTrackInfo is still notified.
    val onShowTrackInfo: (Track) -> Unit = { infoTrack.value = it; onTrackInfo(it) }
    // A short but wide window (landscape phone) is treated as medium.
    val landscapePhone = maxHeight < Dp(480f) && maxWidth >= Dp(480f)
    // The landscape check runs first, so it wins over the width thresholds. A 600 by 360 dp window
    // would be Compact by width alone but becomes Medium. A 1200 by 400 dp window becomes Medium
    // rather than Expanded. Otherwise 700 dp wide is Compact, 900 is Medium, and exactly 1100 is
    // Expanded because the last comparison is strict.
    val wc: WindowClass = when {
        landscapePhone -> WindowClass.Medium
        maxWidth < Dp(720f) -> WindowClass.Compact
        maxWidth < Dp(1100f) -> WindowClass.Medium
        else -> WindowClass.Expanded
    }
    // The backdrop comes first among this scope's children, so later content is drawn over it. It
    // fills the parent box and is registered with hazeState as the source for haze effects that
    // share that state.
    FrostedBackdrop(
        playerState.currentTrack,
        Modifier.matchParentSize().hazeSource(hazeState)
    )
    // The compact flag does two jobs: it hides the desktop top bar in libraryShellColumn and is
    // passed on as showTabs. A null search query reaches the destination as an empty string.
    // Adding tracks to a playlist makes one membership call per track with true, so an empty list
    // makes no calls.
    val libraryContent: @Composable (Boolean) -> Unit = { compact ->
        libraryShellColumn(destination, handlePick, compact) {
            DestinationContent(
                destination = destination, onNavigate = handlePick, playlists = playlists,
                tracks = libraryTracks, playerState = playerState, onTrackClick = onTrackSelected,
                onExitPreview = onExitPreview, onPlayList = onPlayList, searchQuery = searchQuery.orEmpty(),
                detail = readLibraryDetail(detailState), onDetailBack = { writeLibraryDetail(detailState, null) },
                userPlaylists = userPlaylists, onPlaylistOpen = { onPlaylistSelected(it) },
                onPlaylistMembershipChange = onPlaylistMembershipChange, onRenamePlaylist = onRenamePlaylist,
                onDeletePlaylist = onDeletePlaylist, onToggleFavorite = onToggleFavorite, onEditTrack = onEditTrack,
                libraryLocation = libraryLocation, onCreatePlaylist = onCreatePlaylist, onImport = onImport,
                onExportSync = onExportSync, onImportSync = onImportSync,
                onOpenDiscover = { handlePick(LibraryDestination.Discover) },
                showHints = showHints, showTabs = compact, themeMode = mode, onThemeChange = onThemeModeChange,
                deepSeekConfig = config, onDeepSeekChange = onConfigChange, testDeepSeek = onDeepSeekTest,
                appVersion = appVersion, onSearch = { onSearchQueryChange(it) }, onTracksAdded = onTracksAdded,
                onBatchDelete = onBatchDelete,
                onAddTracksToPlaylist = { list, id -> list.forEach { track -> onPlaylistMembershipChange(track, id, true) } },
                subtitle = libraryLocation, canDownload = false, onTrackShare = onTrackShare,
            )
        }
    }
    // Keeps the last track shown, used as a fallback while no track is current.
    val lastTrack = remember { mutableStateOf(playerState.currentTrack) }
    val currentTrack = playerState.currentTrack
    // The effect runs after composition and ignores a null track. When playback stops, lastTrack
    // keeps the previous track, and the player pane stays filled instead of going blank.
    LaunchedEffect(currentTrack) {
        playerState.currentTrack?.let { lastTrack.value = it }
    }
    val displayedTrack = playerState.currentTrack ?: libraryShellTrack(lastTrack)
    // If the flag is set but no track was ever shown, lastTrack is still null. In that case the
    // player stays collapsed.
    val isExpanded = readFlag(showNowPlaying) && displayedTrack != null
    val mainContent: @Composable () -> Unit = {
        LibraryShellLayout(
            wc, destination, tutorial, libraryContent, playerState, handlePick, onTogglePlay, onNext,
            onPrevious, showNowPlaying, landscapePhone, { writeFlag(showNowPlaying, true) },
            { writeFlag(showNowPlaying, true) }, onSeek, onVolume, mode, onThemeModeChange, playlists,
            { id -> onPlaylistSelected(id) }, { onImport(false) }, detailState
        )
    }
    // Collapsing or expanding from inside the layout writes straight back to showNowPlaying. The
    // pane lambda receives a flag from PlayerExpansionLayout and forwards it to
    // ExpandedPlayerPane.
    PlayerExpansionLayout(
        isExpanded,
        displayedTrack,
        { writeFlag(showNowPlaying, it) },
        background = mainContent
    ) { active ->
        ExpandedPlayerPane(
            displayedTrack, playerState, playbackQueue, lyricsState, showNowPlaying, onPrevious, onTogglePlay, onNext,
            onToggleShuffle, onCycleRepeat, onSeek, onTrackSelected, onToggleFavorite,
            onRetryLyrics, onClearQueue, onEditTrack, onTrackShare, onShowTrackInfo, onEqualizerReset, onSeekToMillis,
            active, onRemoveFromQueue, onMoveInQueue, onSleepTimer, onVolume, onSpeed, onLyricOffset, onToggleFloatingLyrics,
            { artist ->
                // The artist name opens that artist's page in the library.
                writeFlag(showNowPlaying, false)
                // A blank artist name falls back to a fixed placeholder label. The order matters:
                // first collapse the player, then set the detail, then switch to Library, so the
                // library content opens on that artist's detail.
                writeLibraryDetail(detailState, LibraryDetail.ArtistDetail(artist.artist.ifBlank { "未知艺术家" }))
                handlePick(LibraryDestination.Library)
            },
            onAudioPresetSelected, onPreampChange,
        )
    }
    // Composed after the layout and player, so within this scope the coach is drawn above them.
    if (tutorial?.step != null) {
        TutorialCoach(tutorial)
    }
    // Dismissing the dialog clears infoTrack, which removes it on the next composition.
    readTrack(infoTrack)?.let { track ->
        // Deleting the track's audio also closes the player that showed it.
        TrackDetailsDialog(track, playerState.audioEffectPreset, { writeFlag(showNowPlaying, false); onDeleteLocalTrack(it) }) { writeTrack(infoTrack, null) }
    }
    // Read once per composition. The save lambda therefore uses the track as it was when the
    // dialog was composed, even if the state changes later.
    val editedTrack = readTrack(editingTrack)
    if (editedTrack != null) {
        // The second argument is true only when lyrics are in the Ready state. Cancel clears
        // editingTrack without saving anything.
        EditTrackDialog(
            editedTrack,
            lyricsState is LyricsUiState.Ready,
            { writeTrack(editingTrack, null) },
            { newTitle, newArtist, newAlbum, applyToAll ->
                onSaveTrackMetadata(editedTrack, newTitle, newArtist, newAlbum, applyToAll)
                // Cleared after the save callback runs, so the dialog closes only once the new
                // metadata has been handed off.
                writeTrack(editingTrack, null)
            }
        )
    }
}

@Composable
private fun libraryShellColumn(
    destination: LibraryDestination,
    onDestinationChange: (LibraryDestination) -> Unit,
    compact: Boolean,
    destinationContent: @Composable () -> Unit,
) {
    // The top bar appears only in the non-compact layout. The weighted Box takes whatever height
    // is left below it, or the full height when compact.
    Column(Modifier.fillMaxSize()) {
        if (!compact) {
            DesktopTopbar(destination, onDestinationChange)
        }
        Box(Modifier.weight(1f)) {
            destinationContent()
        }
    }
}

/**
 * Reads the remembered fallback track used when no track is current.
 */
private fun libraryShellTrack(state: MutableState<Track?>): Track? = state.value

private fun writeTrack(state: MutableState<Track?>, value: Track?) {
    state.value = value
}

private fun writeLibraryDetail(state: MutableState<LibraryDetail?>, value: LibraryDetail?) {
    state.value = value
}
