/*
 * Keeps the library screen's state (active tab, open detail page, selection mode, selected ids and
 * dialog flags) and works out which tracks the current view shows, then hands it all to
 * LibraryScreenContent as mutable holders it can write back to. Outside requests come in through
 * two effects: a detail request from the caller and a tutorial location request. Back presses
 * unwind selection mode first, then the detail page. The dialogs below the content run the
 * caller's callbacks and then reset the flags and selection they opened with.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.ResonanceBackHandler
import com.velvonor.player.tutorial.TutorialTarget

@Composable
internal fun LibraryScreen(
    playlists: List<Playlist>,
    tracks: List<Track>,
    playerState: PlayerState,
    onPlayTrack: (Track, List<Track>) -> Unit,
    onBack: () -> Unit = {},
    onPlayAll: ((List<Track>) -> Unit)? = null,
    initialTab: String,
    detail: LibraryDetail?,
    onDetailRequestConsumed: () -> Unit,
    allPlaylists: List<Playlist>,
    onTabChanged: (String) -> Unit,
    onTrackAction: (Track, String, Boolean) -> Unit,
    onPlaylistRename: (String, String) -> Unit,
    onPlaylistDelete: (String) -> Unit,
    onTrackRemove: (Track) -> Unit,
    onTrackAdd: (Track) -> Unit,
    onClearSelection: () -> Unit,
    onFavoriteToggle: (Boolean) -> Unit,
    onShowMenu: () -> Unit,
    onSearch: () -> Unit,
    showHeader: Boolean,
    isCompact: Boolean,
    onPlayNext: (List<Track>) -> Unit = {},
    onDeleteTracks: (List<Track>) -> Unit = {},
    onBatchAdd: (List<Track>, String) -> Unit = { _, _ -> },
    searchQuery: String,
    selectionMode: Boolean,
    onTrackSelected: (Track) -> Unit = {},
) {
    // The tab is kept by name and survives recreation, but the detail page below uses plain
    // remember and does not.
    val activeTabState = rememberSaveable { mutableStateOf("Playlists") }
    var activeTab by activeTabState
    // Matches by enum name, so "Albums" gives LibraryTab.Albums, and any other string falls back
    // to Playlists.
    val activeLibraryTab = LibraryTab.entries.firstOrNull { it.name == activeTab } ?: LibraryTab.Playlists

    // Scroll restoration for each library tab
    val trackListState = rememberLazyListState()
    val albumGridState = rememberLazyGridState()
    val artistGridState = rememberLazyGridState()
    val playlistGridState = rememberLazyGridState()

    val activeDetailState = remember { mutableStateOf<LibraryDetail?>(null) }
    var activeDetail by activeDetailState

    // Apply an externally requested detail page, then report it consumed.
    LaunchedEffect(detail) {
        // Null requests are ignored. After a request is applied the caller is told it was
        // consumed, and clearing it to null relaunches this effect harmlessly.
        if (detail != null) {
            activeDetail = detail
            onDetailRequestConsumed()
        }
    }

    // Tutorial: navigate to the step's library tab and reveal its highlighted element.
    val tutorial = LocalTutorial.current
    val tutorialLocation = tutorial?.locationRequest
    // Keyed on the location request, so it runs again each time that value changes and reads the
    // step current at that moment.
    LaunchedEffect(tutorialLocation) {
        val step = tutorial?.step ?: return@LaunchedEffect
        // Goes on only for steps aimed at the library, or for steps that need a track while none
        // exists.
        if (step.destination != LibraryDestination.Library &&
            !(step.needsTrack && !tutorial.hasTrack)
        ) {
            return@LaunchedEffect
        }

        // Closes any detail page so the tab content it scrolls is the one on screen.
        activeDetail = null
        // With needsTrack true and hasTrack false this gives "Tracks". Otherwise it uses the
        // step's libraryTab, or "Playlists" when that is null.
        val targetTab = if (step.needsTrack && !tutorial.hasTrack) "Tracks" else step.libraryTab ?: "Playlists"
        activeTab = targetTab
        if (activeTab == "Tracks") {
            // Gives -1 when nothing is playing or the playing track is not in tracks, and the
            // scroll then goes to item 0.
            val currentTrackIndex = tracks.indexOfFirst { it.id == playerState.currentTrack?.id }
            val targetIndex =
                if (step.target == TutorialTarget.TrackMenu && currentTrackIndex >= 0) currentTrackIndex + 1 else 0
            trackListState.scrollToItem(targetIndex, 0)
        } else if (activeTab == "Playlists") {
            // Only the Tracks and Playlists lists are moved; the album and artist grids keep their
            // positions.
            playlistGridState.scrollToItem(0, 0)
        }
    }

    // Dialog states
    val showRenameDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    // Selection mode survives recreation while the chosen ids, kept with plain remember, do not.
    val isSelecting = rememberSaveable { mutableStateOf(false) }
    val selectedTrackIds = remember { mutableStateOf(emptySet<String>()) }
    val showBatchDelete = remember { mutableStateOf(false) }
    val showBatchAddToPl = remember { mutableStateOf(false) }

    // All known tracks: the library tracks plus those of every playlist, without duplicates.
    val libTracks = remember(tracks, playlists) {
        (tracks + playlists.flatMap { it.tracks }).distinctBy(Track::id)
    }
    // Taken from the merged list, so favorites that appear only inside playlists are included.
    val favTracks = remember(libTracks) { libTracks.filter { it.isFavorite } }

    val pad = if (isCompact) 20.dp else 40.dp
    val activeDetailValue = activeDetail
    // Null when no playlist detail is open or its id is no longer in playlists, for example after
    // deletion, and then the rename and delete dialogs stay hidden.
    val detailPlaylist = (activeDetailValue as? LibraryDetail.PlaylistDetail)?.let { detailRequest ->
        playlists.firstOrNull { it.id == detailRequest.playlistId }
    }

    val displayedTracks = remember(activeTab, activeLibraryTab, activeDetail, libTracks, tracks, favTracks, playlists) {
        when (val detailRequest = activeDetail) {
            null -> when (activeLibraryTab) {
                // The Tracks tab shows only the library tracks, while Albums and Artists use the
                // merged list that includes playlist-only tracks.
                LibraryTab.Tracks -> tracks
                LibraryTab.Playlists -> emptyList()
                LibraryTab.Albums, LibraryTab.Artists -> libTracks
            }
            LibraryDetail.Favorites -> favTracks
            is LibraryDetail.PlaylistDetail -> playlists.firstOrNull { it.id == detailRequest.playlistId }?.tracks.orEmpty()
            is LibraryDetail.AlbumDetail -> libTracks.filter { track ->
                track.album.ifBlank { "未知专辑" } == detailRequest.album
            }
            is LibraryDetail.ArtistDetail -> libTracks.filter { track ->
                track.artist.ifBlank { "未知艺术家" } == detailRequest.artist
            }
        }
    }
    // Ids missing from libTracks are dropped, and the order follows libTracks rather than the
    // order of selection.
    val batchSelectedTracks = remember(selectedTrackIds.value, libTracks) {
        libTracks.filter { it.id in selectedTrackIds.value }
    }

    // On browsing back: exit selection first, then leave the detail page.
    if (isSelecting.value) {
        // Only one handler is registered at a time, so one back press undoes one level.
        ResonanceBackHandler(true) {
            isSelecting.value = false
            selectedTrackIds.value = emptySet()
        }
    } else if (activeDetail != null) {
        ResonanceBackHandler(true) {
            activeDetail = null
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // State holders are passed whole so the content can change the tab, detail, selection and
        // dialog flags held here.
        LibraryScreenContent(
            pad = pad, displayedTracks = displayedTracks, batchSelectedTracks = batchSelectedTracks,
            onPlayNext = onPlayNext, isSelecting = isSelecting, searchQuery = searchQuery,
            showHeader = showHeader, isCompact = isCompact, onSearch = onSearch, onShowMenu = onShowMenu,
            tutorial = tutorial, onClearSelection = onClearSelection, activeLibraryTab = activeLibraryTab,
            activeDetail = activeDetailState, selectedTrackIds = selectedTrackIds,
            showBatchAddToPl = showBatchAddToPl, showBatchDelete = showBatchDelete,
            playlists = playlists, tracks = tracks, favTracks = favTracks, playerState = playerState,
            onPlayTrack = onPlayTrack, allPlaylists = allPlaylists, onTrackAction = onTrackAction,
            onTrackRemove = onTrackRemove, onTrackAdd = onTrackAdd, onPlayAll = onPlayAll, onBack = onBack,
            onTrackSelected = onTrackSelected, onFavoriteToggle = onFavoriteToggle,
            showRenameDialog = showRenameDialog, showDeleteDialog = showDeleteDialog,
            activeTab = activeTabState, trackListState = trackListState, onTabChanged = onTabChanged,
            playlistGridState = playlistGridState, albumGridState = albumGridState, libTracks = libTracks,
            artistGridState = artistGridState,
        )
    }

    // Dialogs
    if (showRenameDialog.value && detailPlaylist != null) {
        RenamePlaylistDialog(detailPlaylist.name, { showRenameDialog.value = false }, { newName -> onPlaylistRename(detailPlaylist.id, newName); showRenameDialog.value = false })
    }
    if (showDeleteDialog.value && detailPlaylist != null) {
        // Also closes the detail page, since the playlist it showed has been deleted.
        DeletePlaylistDialog(detailPlaylist.name, { showDeleteDialog.value = false }, { onPlaylistDelete(detailPlaylist.id); showDeleteDialog.value = false; activeDetail = null })
    }
    // Stays hidden while no selected id resolves to a track, even if the flag is set.
    if (showBatchDelete.value && batchSelectedTracks.isNotEmpty()) {
        // After deleting, selection mode ends and the ids are cleared.
        BatchDeleteTracksDialog(batchSelectedTracks.size, { showBatchDelete.value = false }, { onDeleteTracks(batchSelectedTracks); showBatchDelete.value = false; isSelecting.value = false; selectedTrackIds.value = emptySet() })
    }
    if (showBatchAddToPl.value && batchSelectedTracks.isNotEmpty()) {
        // Choosing a playlist adds the tracks and ends selection. The last callback clears through
        // onClearSelection and closes the dialog without changing isSelecting here.
        BatchAddToPlaylistDialog(allPlaylists, batchSelectedTracks.size, { showBatchAddToPl.value = false }, { pid -> onBatchAdd(batchSelectedTracks, pid); showBatchAddToPl.value = false; isSelecting.value = false; selectedTrackIds.value = emptySet() }, { onClearSelection(); showBatchAddToPl.value = false })
    }
}
