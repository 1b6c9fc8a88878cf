/*
 * Adapts player and library callbacks into the arguments that MiniPlayer and NowPlayingOverlay
 * expect, and maps navigation destinations to tab and sub-page indexes. The caller owns the sheet
 * flag as a MutableState. The mini-player wrappers only set it to true, and the overlay's close
 * paths set it to false. Library detail selection writes the detail state, then fires callbacks,
 * then navigates to Library.
 */
package com.velvonor.player.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track

// Mini player whose tap opens the now-playing sheet; the single flag is passed for both boolean slots.
@Composable
internal fun AnimatedVisibilityScope.miniPlayerOpensSheet(
    state: PlayerState,
    onPlayPause: () -> Unit,
    onSkipNext: () -> Unit,
    onSkipPrevious: () -> Unit,
    sheetVisible: MutableState<Boolean>,
    compact: Boolean,
    onOpenQueue: () -> Unit,
    onOpenLyrics: () -> Unit,
    onSeek: (Float) -> Unit,
    onVolume: (Float) -> Unit
) {
    // Keyed on the state holder, so the same lambda survives recomposition until a different
    // MutableState is passed. It only opens the sheet.
    val onOpen = remember(sheetVisible) {
        {
            setSheetVisible(sheetVisible, true)
            Unit
        }
    }
    MiniPlayer(
        state, onPlayPause, onSkipNext, onSkipPrevious,
        onOpen, compact, compact,
        onOpenQueue, onOpenLyrics, onSeek, onVolume
    )
}

/**
 * The detail state already holds PlaylistDetail(id) by the time onPlaylistOpened and onNavigate
 * run.
 */
internal fun selectPlaylistDetail(
    onPlaylistOpened: (String) -> Unit,
    onNavigate: (LibraryDestination) -> Unit,
    detailState: MutableState<LibraryDetail?>,
    id: String
) {
    setLibraryDetail(detailState, LibraryDetail.PlaylistDetail(id))
    onPlaylistOpened(id)
    onNavigate(LibraryDestination.Library)
}

/**
 * Follows the same order as the playlist case but has no opened-callback: the detail becomes
 * Favorites, then navigation goes to Library.
 */
internal fun selectFavoritesDetail(
    onNavigate: (LibraryDestination) -> Unit,
    detailState: MutableState<LibraryDetail?>
) {
    setLibraryDetail(detailState, LibraryDetail.Favorites)
    onNavigate(LibraryDestination.Library)
}

/**
 * Behaves like miniPlayerOpensSheet, except both boolean slots are fixed to false.
 */
@Composable
internal fun AnimatedVisibilityScope.compactMiniPlayerOpensSheet(
    state: PlayerState,
    onPlayPause: () -> Unit,
    onSkipNext: () -> Unit,
    onSkipPrevious: () -> Unit,
    sheetVisible: MutableState<Boolean>,
    onOpenQueue: () -> Unit,
    onOpenLyrics: () -> Unit,
    onSeek: (Float) -> Unit,
    onVolume: (Float) -> Unit
) {
    val onOpen = remember(sheetVisible) {
        {
            setSheetVisible(sheetVisible, true)
            Unit
        }
    }
    MiniPlayer(
        state, onPlayPause, onSkipNext, onSkipPrevious,
        onOpen, false, false,
        onOpenQueue, onOpenLyrics, onSeek, onVolume
    )
}

@Composable
internal fun nowPlayingOverlayContent(
    track: Track?,
    state: PlayerState,
    list: List<Track>,
    lyricsState: LyricsUiState,
    sheetVisible: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onQueue: () -> Unit,
    onLyrics: () -> Unit,
    onSeekTrack: (Track) -> Unit,
    onPlayTrack: (Track) -> Unit,
    onAddToPlaylist: (Track) -> Unit,
    onRemove: (Track) -> Unit,
    onEqualizer: () -> Unit,
    onSleepTimer: () -> Unit,
    onRepeat: () -> Unit,
    onShuffle: () -> Unit,
    onFavorite: () -> Unit,
    onMore: () -> Unit,
    onArtist: (Track) -> Unit,
    onAlbum: (Track) -> Unit,
    onTrackPlayed: () -> Unit,
    showLyrics: Boolean,
    onTrackSelected: (Track, List<Track>) -> Unit,
    onSpeed: (Float) -> Unit,
    onVolume: () -> Unit,
    onOutput: () -> Unit,
    onLyricsSeek: (Track) -> Unit,
    onLyricsEdit: (Track) -> Unit,
    onLyricsSearch: (Track) -> Unit,
    onLyricsClose: (Track) -> Unit,
    onLyricsShare: () -> Unit,
    onLyricsLine: (Long?, String?) -> Unit,
    showCover: Boolean,
    onMoveInQueue: (Int, Int) -> Unit,
) {
    // A null track composes nothing, even while sheetVisible is true.
    track?.let {
        // Fall back to the given track when the player has no current track yet.
        val displayState = if (state.currentTrack != null) {
            state
        } else {
            // Example: if the player has no current track yet but a track was passed, the overlay
            // shows that track as current and keeps the rest of the player state.
            state.copy(currentTrack = it)
        }
        // Closes through the shared flag. The separate onDismiss is passed alongside and is not
        // called here.
        val onSheetDismiss = remember(sheetVisible) {
            {
                setSheetVisible(sheetVisible, false)
                Unit
            }
        }
        // Rebuilt whenever state changes. It reads state rather than displayState, but
        // state.currentTrack ?: it is the same track displayState carries.
        val onPlayCurrent = remember(onAlbum, state, it) {
            {
                onAlbum(state.currentTrack ?: it)
                Unit
            }
        }
        // Binds the current list, so the overlay's one-argument callback reports both the chosen
        // track and the list it came from.
        val onTrackChosen = remember(onTrackSelected, list) { { chosen: Track -> onTrackSelected(chosen, list) } }
        // Hides the sheet before onLyricsSeek runs.
        val onLyricsChosen = remember(sheetVisible, onLyricsSeek) { { chosen: Track -> setSheetVisible(sheetVisible, false); onLyricsSeek(chosen) } }
        NowPlayingOverlay(
            showCover,
            displayState,
            list,
            lyricsState,
            onSheetDismiss,
            onDismiss,
            onBack,
            onShare,
            onQueue,
            onLyrics,
            onSeekTrack,
            onPlayTrack,
            onAddToPlaylist,
            onRemove,
            onEqualizer,
            onSleepTimer,
            onRepeat,
            onShuffle,
            onFavorite,
            onMore,
            onArtist,
            onPlayCurrent,
            onTrackPlayed,
            showLyrics,
            onTrackChosen,
            onSpeed,
            onVolume,
            onOutput,
            onLyricsChosen,
            onLyricsEdit,
            onLyricsSearch,
            onLyricsClose,
            onLyricsShare,
            onLyricsLine,
            onMoveInQueue,
        )
    }
}

/**
 * Example: Settings and Tutorial collapse to Profile, while Discover and Playing collapse to
 * Library. The three tab roots and any unlisted destination come back unchanged.
 */
internal fun tabDestinationOf(destination: LibraryDestination): LibraryDestination = when (destination) {
    LibraryDestination.Library,
    LibraryDestination.Assistant,
    LibraryDestination.Profile -> destination
    LibraryDestination.Import,
    LibraryDestination.Sources,
    LibraryDestination.SmartManager,
    LibraryDestination.Storage,
    LibraryDestination.PlaylistArchive,
    LibraryDestination.Settings,
    LibraryDestination.Tasks,
    LibraryDestination.AudioHelp,
    LibraryDestination.TasteRadar,
    LibraryDestination.About,
    LibraryDestination.Tutorial -> LibraryDestination.Profile
    LibraryDestination.Recommendations,
    LibraryDestination.RecommendationHistory,
    LibraryDestination.Discover,
    LibraryDestination.Playing -> LibraryDestination.Library
    else -> destination
}

/**
 * Example: Settings becomes Profile, giving 2. A destination that stays outside the three tabs
 * yields 0, the same as Library.
 */
internal fun mainTabIndexOf(destination: LibraryDestination): Int = when (tabDestinationOf(destination)) {
    LibraryDestination.Library -> 0
    LibraryDestination.Assistant -> 1
    LibraryDestination.Profile -> 2
    else -> 0
}

/**
 * Only four destinations get their own index. Any other destination, Profile included, yields 0,
 * the same as Import.
 */
internal fun subPageIndexOf(destination: LibraryDestination): Int = when (destination) {
    LibraryDestination.Import -> 0
    LibraryDestination.PlaylistArchive -> 1
    LibraryDestination.Settings -> 2
    LibraryDestination.About -> 3
    else -> 0
}

/**
 * Single write point for the sheet flag, shared by both mini-player openers and the overlay's
 * close handlers.
 */
private fun setSheetVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
