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
import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.PlayerState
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
    // Choosing Playing while a track is loaded opens the full player over the current page instead
    // of navigating. With no current track, Playing is passed on like any other destination.
    if (target == LibraryDestination.Playing && state.currentTrack != null) {
        writeFlag(playerExpanded, true)
    } else {
        onDestinationChange(target)
    }
}

@Composable
private fun BoxWithConstraintsScope.libraryShellContent(
    state: PlayerState,
    hazeState: HazeState,
    playerExpanded: MutableState<Boolean>,
    controller: TutorialController?,
    destination: LibraryDestination,
    onDestinationChange: (LibraryDestination) -> Unit,
    tracks: List<Track>,
    searchResults: List<Track>,
    onPlayTrack: (Track, List<Track>) -> Unit,
    onShuffleAll: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    searchQuery: String,
    recentTracks: List<Track>,
    onEnqueueTrack: (Track) -> Unit,
    onAddToPlaylist: (Track, String, Boolean) -> Unit,
    onRenamePlaylist: (String, String) -> Unit,
    onDeletePlaylist: (String) -> Unit,
    onToggleFavorite: (Track) -> Unit,
    onEditTrack: (Track) -> Unit,
    folderPath: String,
    onRescanLibrary: () -> Unit,
    onFolderSelected: (String) -> Unit,
    onRequestPermission: () -> Unit,
    onPickFolder: () -> Unit,
    onOpenSettings: () -> Unit,
    hasPermission: Boolean,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    deepSeekConfig: DeepSeekConfig,
    onDeepSeekConfigChange: (DeepSeekConfig) -> Unit,
    onTestDeepSeek: (String, String) -> Unit,
    appVersion: String,
    onImportLyrics: (String) -> Unit,
    onExportSettings: (String) -> Unit,
    onLanguageChange: (String) -> Unit,
    onSleepTimerChange: (Int, Boolean) -> Unit,
    statusMessage: String,
    isScanning: Boolean,
    onShareTrack: (Track) -> Unit,
    detailState: MutableState<LibraryDetail?>,
    onPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onToggleShuffle: () -> Unit,
    onSeek: (Long) -> Unit,
    queue: List<Track>,
    lyricsState: LyricsUiState,
    onVolumeChange: (Float) -> Unit,
    onQueueItemClick: (Int) -> Unit,
    onRemoveFromQueue: (Int) -> Unit,
    onRetryLyrics: () -> Unit,
    onSearchLyrics: () -> Unit,
    onTranslateLyrics: () -> Unit,
    onToggleRepeat: () -> Unit,
    onShowQueue: () -> Unit,
    onHideQueue: () -> Unit,
    onLyricsOffsetChange: (Long) -> Unit,
    onLyricsLineClick: (Int) -> Unit,
    onClearQueue: () -> Unit,
    lyricsTranslationEnabled: Boolean,
    onOpenEqualizer: () -> Unit,
    onCloseEqualizer: () -> Unit,
    onPlaybackSpeedChange: (Float) -> Unit,
    onPitchChange: (Float) -> Unit,
    onResetAudioEffects: () -> Unit,
    onMoveQueueItem: (Int, Int) -> Unit,
    editingTrack: MutableState<Track?>,
    onSaveTrackEdit: (Track, String, String, String, Boolean) -> Unit
) {
    // A short but wide window (landscape phone) is treated as medium.
    val landscapePhone = maxHeight < Dp(480f) && maxWidth >= Dp(480f)
    // The landscape check comes first so it overrides width: 1200x400 dp is Medium rather than
    // Expanded, and 600x400 dp is Medium rather than Compact, while 600x800 dp stays Compact.
    val wc: WindowClass = when {
        landscapePhone -> WindowClass.Medium
        maxWidth < Dp(720f) -> WindowClass.Compact
        maxWidth < Dp(1100f) -> WindowClass.Medium
        else -> WindowClass.Expanded
    }
    // Drawn first, so it sits beneath everything else in the box. hazeSource marks it as the layer
    // that blurred surfaces sample.
    FrostedBackdrop(
        state.currentTrack,
        Modifier.matchParentSize().hazeSource(hazeState)
    )
    val libraryContent: @Composable (Boolean) -> Unit = { compact ->
        libraryShellColumn(
            destination, onDestinationChange, tracks, searchResults, state, onPlayTrack, onShuffleAll,
            onSearchQueryChange, searchQuery, recentTracks, onEnqueueTrack, onAddToPlaylist, onRenamePlaylist,
            onDeletePlaylist, onToggleFavorite, onEditTrack, folderPath, onRescanLibrary, onFolderSelected,
            onRequestPermission, onPickFolder, onOpenSettings, hasPermission, themeMode, onThemeModeChange,
            deepSeekConfig, onDeepSeekConfigChange, onTestDeepSeek, appVersion, onImportLyrics, onExportSettings,
            onLanguageChange, onSleepTimerChange, statusMessage, isScanning, onShareTrack, detailState, compact
        )
    }
    // Keeps the last track shown, used as a fallback while no track is current.
    val lastTrack = remember { mutableStateOf(state.currentTrack) }
    val currentTrack = state.currentTrack
    // Keyed on the current track, so this reruns on each change. A null track never overwrites the
    // remembered one, which keeps the last real track. The effect runs after composition, so the
    // fallback updates one frame after a new track appears.
    LaunchedEffect(currentTrack) {
        state.currentTrack?.let { lastTrack.value = it }
    }
    // While no track is current, the last known track stays on screen, so the expanded pane keeps
    // its content. This is null only if no track has been seen since this shell entered
    // composition.
    val displayedTrack = state.currentTrack ?: libraryShellTrack(lastTrack)
    // The pane opens only when there is a track to show. A stale true flag with no track leaves
    // the pane closed.
    val isExpanded = readFlag(playerExpanded) && displayedTrack != null
    val mainContent: @Composable () -> Unit = {
        LibraryShellLayout(
            wc, destination, controller, libraryContent, state, onDestinationChange, onPrevious, onPlayPause,
            onNext, playerExpanded, landscapePhone, onShuffleAll, onToggleShuffle, onSeek, onEditTrack, themeMode,
            onThemeModeChange, tracks, onEnqueueTrack, onRescanLibrary, detailState
        )
    }
    // The pane reports its own open or closed changes through this callback, keeping the shared
    // flag in step with gestures inside the pane.
    PlayerExpansionLayout(
        isExpanded,
        displayedTrack,
        { writeFlag(playerExpanded, it) },
        content = mainContent
    ) { active ->
        ExpandedPlayerPane(
            displayedTrack, state, queue, lyricsState, playerExpanded, onPrevious, onPlayPause, onNext,
            onShuffleAll, onToggleShuffle, onVolumeChange, onSeek, onQueueItemClick, onRemoveFromQueue,
            onRetryLyrics, onSearchLyrics, onTranslateLyrics, onToggleRepeat, onShowQueue, onHideQueue,
            onLyricsOffsetChange, onLyricsLineClick, onClearQueue, lyricsTranslationEnabled, onPlayTrack,
            onEditTrack, onOpenEqualizer, onCloseEqualizer, onToggleFavorite, onPlaybackSpeedChange, onShareTrack,
            onPitchChange, onResetAudioEffects, onMoveQueueItem, active
        )
    }
    // The coach is composed after the main layout and player pane, so it is drawn above both.
    if (controller?.step != null) {
        TutorialCoach(controller)
    }
    val editedTrack = readTrack(editingTrack)
    // The dialog stays up for as long as a track is being edited. Clearing the state is the only
    // way it closes.
    if (editedTrack != null) {
        EditTrackDialog(
            editedTrack,
            lyricsState is LyricsUiState.Ready,
            { writeTrack(editingTrack, null) },
            { newTitle, newArtist, newAlbum, applyToAll ->
                onSaveTrackEdit(editedTrack, newTitle, newArtist, newAlbum, applyToAll)
                // Clearing after the save callback closes the dialog once the edit has been handed
                // off. Dismissing clears the state without saving.
                writeTrack(editingTrack, null)
            }
        )
    }
}

@Composable
private fun libraryShellColumn(
    destination: LibraryDestination,
    onDestinationChange: (LibraryDestination) -> Unit,
    tracks: List<Track>,
    searchResults: List<Track>,
    state: PlayerState,
    onPlayTrack: (Track, List<Track>) -> Unit,
    onShuffleAll: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    searchQuery: String,
    recentTracks: List<Track>,
    onEnqueueTrack: (Track) -> Unit,
    onAddToPlaylist: (Track, String, Boolean) -> Unit,
    onRenamePlaylist: (String, String) -> Unit,
    onDeletePlaylist: (String) -> Unit,
    onToggleFavorite: (Track) -> Unit,
    onEditTrack: (Track) -> Unit,
    folderPath: String,
    onRescanLibrary: () -> Unit,
    onFolderSelected: (String) -> Unit,
    onRequestPermission: () -> Unit,
    onPickFolder: () -> Unit,
    onOpenSettings: () -> Unit,
    hasPermission: Boolean,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    deepSeekConfig: DeepSeekConfig,
    onDeepSeekConfigChange: (DeepSeekConfig) -> Unit,
    onTestDeepSeek: (String, String) -> Unit,
    appVersion: String,
    onImportLyrics: (String) -> Unit,
    onExportSettings: (String) -> Unit,
    onLanguageChange: (String) -> Unit,
    onSleepTimerChange: (Int, Boolean) -> Unit,
    statusMessage: String,
    isScanning: Boolean,
    onShareTrack: (Track) -> Unit,
    detailState: MutableState<LibraryDetail?>,
    compact: Boolean
) {
    val modifier = Modifier.fillMaxSize()
    Column(modifier) {
        // The top bar is used only in the non-compact layout.
        if (!compact) {
            DesktopTopbar(destination, onDestinationChange)
        }
        // The weight gives the content all height left below the top bar, or the full height when
        // there is no bar.
        val modifier2 = Modifier.weight(1f)
        Box(modifier2) {
            val detail = readLibraryDetail(detailState)
            // Closing a detail view clears the shared detail state, which returns this destination
            // to its list.
            DestinationContent(
                destination, onDestinationChange, tracks, searchResults, state, onPlayTrack, onShuffleAll,
                onSearchQueryChange, searchQuery, detail, { writeLibraryDetail(detailState, null) }, recentTracks,
                onEnqueueTrack, onAddToPlaylist, onRenamePlaylist, onDeletePlaylist, onToggleFavorite, onEditTrack,
                folderPath, onRescanLibrary, onFolderSelected, onRequestPermission, onPickFolder, onOpenSettings,
                hasPermission, compact, themeMode, onThemeModeChange, deepSeekConfig, onDeepSeekConfigChange,
                onTestDeepSeek, appVersion, onImportLyrics, onExportSettings, onLanguageChange, onSleepTimerChange,
                statusMessage, isScanning, onShareTrack
            )
        }
    }
}

private fun libraryShellTrack(state: MutableState<Track?>): Track? = state.value
