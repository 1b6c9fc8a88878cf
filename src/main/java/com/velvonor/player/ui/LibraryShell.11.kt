/*
 * Hosts one library destination's screen in a full-size box, ties its saved UI state to a key, and
 * tells descendants whether back presses should be handled. The caller supplies a
 * SaveableStateHolder, the destination this slot stands for, and the one currently active. The
 * content rendered is chosen by activeDestination, while the slot's own destination feeds only the
 * back-handler flag. Every other argument goes through unchanged to destinationContent. Two small
 * helpers read the current value out of the shared share-card and track-list states.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.DeepSeekTestResult
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.ThemeMode
import com.velvonor.player.model.Track
import com.velvonor.player.platform.LocalBackHandlerActive
import kotlinx.coroutines.CoroutineScope

/**
 * Returns whatever share card the state holds at call time, null when none is set; a read during
 * composition of snapshot-backed state makes the reader recompose when the value changes.
 */
private fun currentShareCard(state: MutableState<ShareCardContent?>): ShareCardContent? = state.value

/**
 * Same plain read for a track list, returning the held list as is, empty included.
 */
private fun currentTrackList(state: MutableState<List<Track>>): List<Track> = state.value

// Renders one destination inside the saveable state holder; the back handler is only
// active for the destination that matches the currently shown one.
@Composable
internal fun destinationContentTabs(
    holder: SaveableStateHolder,
    destination: LibraryDestination,
    showTabs: Boolean,
    onNavigate: (LibraryDestination) -> Unit,
    tracks: List<Track>,
    scope: CoroutineScope,
    controller: MusicFeatureController?,
    playlists: List<Playlist>,
    playerState: PlayerState,
    onTrackClick: (Track, List<Track>) -> Unit,
    onExitPreview: () -> Unit,
    onPlayList: ((List<Track>) -> Unit)?,
    searchQuery: String,
    detail: LibraryDetail?,
    onDetailBack: () -> Unit,
    userPlaylists: List<Playlist>,
    onPlaylistOpen: (String) -> Unit,
    onPlaylistMembershipChange: (Track, String, Boolean) -> Unit,
    onRenamePlaylist: (String, String) -> Unit,
    onDeletePlaylist: (String) -> Unit,
    onToggleFavorite: (Track) -> Unit,
    onEditTrack: (Track) -> Unit,
    onCreatePlaylist: () -> Unit,
    onImport: (Boolean) -> Unit,
    onOpenDiscover: () -> Unit,
    showHints: Boolean,
    onTracksAdded: (List<Track>) -> Unit,
    onBatchDelete: (List<Track>) -> Unit,
    onAddTracksToPlaylist: (List<Track>, String) -> Unit,
    subtitle: String,
    canDownload: Boolean,
    onTrackShare: (Track) -> Unit,
    onExportSync: () -> Unit,
    onImportSync: () -> Unit,
    libraryLocation: String,
    themeMode: ThemeMode,
    onThemeChange: (ThemeMode) -> Unit,
    deepSeekConfig: DeepSeekConfig,
    onDeepSeekChange: (DeepSeekConfig) -> Unit,
    testDeepSeek: suspend (DeepSeekConfig) -> DeepSeekTestResult,
    appVersion: String?,
    onSearch: (String) -> Unit,
    batchDeleteTracks: MutableState<List<Track>>,
    shareCardState: MutableState<ShareCardContent?>,
    activeDestination: LibraryDestination,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Keying by the enum name keeps each destination's rememberSaveable values while another
        // destination is shown and restores them when it returns.
        holder.SaveableStateProvider(activeDestination.name) {
            // The flag is true only when the slot's destination equals the active one, so a slot
            // whose destination differs leaves its back handlers inactive.
            CompositionLocalProvider(LocalBackHandlerActive provides (activeDestination == destination)) {
                // Arguments are positional and must follow destinationContent's parameter order;
                // onExitPreview and onDetailBack are both () -> Unit, so swapping them would still
                // compile but wire the wrong action.
                destinationContent(
                    activeDestination, showTabs, onNavigate, tracks, scope, controller, playlists, playerState,
                    onTrackClick, onExitPreview, onPlayList, searchQuery, detail, onDetailBack, userPlaylists,
                    onPlaylistOpen, onPlaylistMembershipChange, onRenamePlaylist, onDeletePlaylist, onToggleFavorite,
                    onEditTrack, onCreatePlaylist, onImport, onOpenDiscover, showHints, onTracksAdded,
                    onBatchDelete, onAddTracksToPlaylist, subtitle, canDownload, onTrackShare, onExportSync, onImportSync,
                    libraryLocation, themeMode, onThemeChange, deepSeekConfig, onDeepSeekChange, testDeepSeek,
                    appVersion, onSearch, batchDeleteTracks, shareCardState,
                )
            }
        }
    }
}
