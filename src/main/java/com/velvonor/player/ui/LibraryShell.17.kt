/*
 * Renders the body and the tab bar of the library screen. A segmented control turns a tab choice
 * into a LibraryTab, and libraryTabContent maps the selected index to one tab composable. The tab
 * callbacks write into MutableState holders owned by the caller (selectedDetail, selectionMode,
 * selectedTracks), which is how taps open detail pages or change the selection. The track tab
 * keeps its own saveable sort, filter and query, and derives a visible list that also serves as
 * the play queue. The private helpers close a dialog by clearing its Boolean state, reset
 * selection where needed, and then forward to a callback.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.GlassSegmentedControl
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.model.TrackFilterOption
import com.velvonor.player.model.TrackSortOption
import com.velvonor.player.model.filterAndSortTracks

@Composable
internal fun libraryTabContent(
    selectedTabIndex: Int,
    listState: LazyListState,
    tracks: List<Track>,
    allTracks: List<Track>,
    playerState: PlayerState,
    onPlayTrack: (Track, List<Track>) -> Unit,
    playlists: List<Playlist>,
    onAddTrackToPlaylist: (Track, String, Boolean) -> Unit,
    onDeleteTrack: (Track) -> Unit,
    onShareTrack: (Track) -> Unit,
    horizontalPadding: Dp,
    onEditTags: (Track) -> Unit,
    filteredPlaylists: List<Playlist>,
    onPlaylistOpened: (String) -> Unit,
    onCreatePlaylist: () -> Unit,
    playlistsGridState: LazyGridState,
    albumsGridState: LazyGridState,
    albums: List<Track>,
    artistsGridState: LazyGridState,
    selectedDetail: MutableState<LibraryDetail?>,
    selectionMode: MutableState<Boolean>,
    selectedTracks: MutableState<Set<String>>,
) {
    // selectedTabIndex must be a valid index into LibraryTab.entries, otherwise the lookup throws
    // IndexOutOfBoundsException. Every branch gets the same padding: horizontalPadding on both
    // sides and 24dp at the bottom.
    when (LibraryTab.entries[selectedTabIndex]) {
        // totalTrackCount comes from allTracks rather than tracks, so the empty-library card
        // depends on the whole library even when tracks is a narrowed list.
        LibraryTab.Tracks -> TrackListTab(
            listState = listState,
            tracks = tracks,
            totalTrackCount = allTracks.size,
            playerState = playerState,
            onPlayTrack = onPlayTrack,
            onOpenFavorites = { selectedDetail.value = LibraryDetail.Favorites },
            playlists = playlists,
            onAddTrackToPlaylist = onAddTrackToPlaylist,
            onDeleteTrack = onDeleteTrack,
            onShareTrack = onShareTrack,
            selectionMode = selectionMode.value,
            selectedTrackIds = selectedTracks.value,
            // Adds the id to the selection or removes it when already selected.
            onToggleSelection = { id ->
                val current = selectedTracks.value
                selectedTracks.value = if (id in current) current - id else current + id
            },
            contentPadding = PaddingValues(
                start = horizontalPadding,
                end = horizontalPadding,
                bottom = 24.dp,
            ),
            onEditTags = onEditTags,
        )

        // The favorites count on this tab is taken from allTracks, so it ignores whatever
        // narrowing was applied to tracks.
        LibraryTab.Playlists -> PlaylistListTab(
            filteredPlaylists,
            { playlist ->
                onPlaylistOpened(playlist.id)
                // onPlaylistOpened is called with the id before the detail state switches, so the
                // caller hears about the open first.
                selectedDetail.value = LibraryDetail.PlaylistDetail(playlist.id)
            },
            onCreatePlaylist,
            allTracks.count { it.isFavorite },
            { selectedDetail.value = LibraryDetail.Favorites },
            PaddingValues(
                start = horizontalPadding,
                end = horizontalPadding,
                bottom = 24.dp,
            ),
            playlistsGridState,
        )

        LibraryTab.Albums -> AlbumListTab(
            albumsGridState,
            albums,
            { selectedDetail.value = LibraryDetail.AlbumDetail(it) },
            PaddingValues(
                start = horizontalPadding,
                end = horizontalPadding,
                bottom = 24.dp,
            ),
        )

        // The artists grid gets the same albums list as the albums tab and builds its entries from
        // those tracks.
        LibraryTab.Artists -> ArtistListTab(
            artistsGridState,
            albums,
            { selectedDetail.value = LibraryDetail.ArtistDetail(it) },
            PaddingValues(
                start = horizontalPadding,
                end = horizontalPadding,
                bottom = 24.dp,
            ),
        )
    }
}

/**
 * The selected segment is the tab's ordinal, and a tapped index is mapped back through
 * LibraryTab.entries. Compact mode uses 0dp top and 8dp bottom padding instead of 8dp and 20dp.
 */
@Composable
internal fun LibraryTabRow(
    selectedTab: LibraryTab,
    onTabSelected: (LibraryTab) -> Unit,
    modifier: Modifier = Modifier,
    isCompact: Boolean = false,
) {
    GlassSegmentedControl(
        labels = LibraryTab.entries.map { it.label },
        selectedIndex = selectedTab.ordinal,
        onSelect = { index -> onTabSelected(LibraryTab.entries[index]) },
        modifier = modifier
            .widthIn(max = 400.dp)
            .padding(
                top = if (isCompact) 0.dp else 8.dp,
                bottom = if (isCompact) 8.dp else 20.dp,
            ),
    )
}

@Composable
private fun TrackListTab(
    listState: LazyListState,
    tracks: List<Track>,
    totalTrackCount: Int,
    playerState: PlayerState,
    onPlayTrack: (Track, List<Track>) -> Unit,
    onOpenFavorites: () -> Unit,
    playlists: List<Playlist>,
    onAddTrackToPlaylist: (Track, String, Boolean) -> Unit,
    onDeleteTrack: (Track) -> Unit,
    onShareTrack: (Track) -> Unit,
    selectionMode: Boolean = false,
    selectedTrackIds: Set<String> = emptySet(),
    onToggleSelection: (String) -> Unit = {},
    contentPadding: PaddingValues,
    onEditTags: ((Track) -> Unit)? = null,
) {
    // Sort, filter and query use rememberSaveable, so they survive configuration changes and
    // process recreation. renamingTrack uses plain remember and resets to false whenever the
    // composable is recreated.
    var sort by rememberSaveable { mutableStateOf(TrackSortOption.Default) }
    var filter by rememberSaveable { mutableStateOf(TrackFilterOption.All) }
    var query by rememberSaveable { mutableStateOf("") }
    var renamingTrack by remember { mutableStateOf(false) }
    // The list is recomputed only when one of the four keys changes. For example, typing one
    // character into the query reruns filterAndSortTracks on the full tracks list.
    val visibleTracks = remember(tracks, sort, filter, query) {
        filterAndSortTracks(tracks, sort, filter, query)
    }
    // First track that has a playable source.
    val spotlightId = remember(visibleTracks) {
        // Stays null when no visible track has a sourceUri, and then no row matches the spotlight.
        // It is recomputed whenever filtering or sorting produces a new visible list.
        visibleTracks.firstOrNull { it.sourceUri != null }?.id
    }
    val listModifier = Modifier.fillMaxSize()
    LazyColumn(
        modifier = listModifier,
        state = listState,
        contentPadding = contentPadding,
    ) {
        // The fixed key keeps the search bar as the first item, so its state holds while the track
        // rows below it change.
        item(key = "library-search") {
            LibrarySearchBar(
                sort = sort,
                onSortChange = { sort = it },
                filter = filter,
                onFilterChange = { filter = it },
                query = query,
                onQueryChange = { query = it },
            )
        }
        // The card appears only when the library has no tracks at all. A filter or query that
        // matches nothing leaves just the search bar, with no card.
        if (totalTrackCount == 0) {
            item(key = "empty-library-favorites") {
                EmptyLibraryCard(onOpenFavorites = onOpenFavorites)
            }
        }
        // Rows are keyed by track id, so duplicate ids would make LazyColumn throw. onPlay passes
        // visibleTracks, so the queue follows the current sort, filter and query.
        items(visibleTracks, key = { it.id }) { track ->
            TrackListItem(
                track = track,
                selectedId = playerState.currentTrack?.id,
                spotlightId = spotlightId,
                onPlay = { onPlayTrack(track, visibleTracks) },
                playlists = playlists,
                onAddTrackToPlaylist = onAddTrackToPlaylist,
                onDeleteTrack = onDeleteTrack,
                isPlaying = playerState.isPlaying,
                onShareTrack = { onShareTrack(track) },
                onRenameTrack = { subject ->
                    renamingTrack = false
                    onEditTags?.invoke(subject)
                },
                selectionMode = selectionMode,
                isSelected = track.id in selectedTrackIds,
                onToggleSelect = { onToggleSelection(track.id) },
            )
        }
    }

}

/**
 * Forwards the rename with the draft's id, then sets the dialog state to false to close it.
 */
private fun onPlaylistNamed(
    onRename: (String, String) -> Unit,
    draft: Playlist,
    state: MutableState<Boolean>,
    name: String,
) {
    onRename(draft.id, name)
    state.value = false
}

/**
 * After the delete, selectedDetail is cleared to null, so the detail page of the removed playlist
 * is not left on screen.
 */
private fun onPlaylistRemoved(
    onDelete: (String) -> Unit,
    draft: Playlist,
    state: MutableState<Boolean>,
    selectedDetail: MutableState<LibraryDetail?>,
) {
    onDelete(draft.id)
    state.value = false
    selectedDetail.value = null
}

/**
 * Selection mode and the selected ids are reset before onDone runs. visibleTracks is a parameter,
 * so the emptied set does not change the list that gets passed on.
 */
private fun onSelectionDone(
    visibleTracks: List<Track>,
    onDone: (List<Track>) -> Unit,
    state: MutableState<Boolean>,
    selectionMode: MutableState<Boolean>,
    selectedTracks: MutableState<Set<String>>,
) {
    state.value = false
    selectionMode.value = false
    selectedTracks.value = emptySet()
    onDone(visibleTracks)
}

/**
 * Follows the same order as onSelectionDone: close the dialog, leave selection mode, empty the
 * selection, then hand the tracks and target playlistId to onPick.
 */
private fun onPlaylistPicked(
    visibleTracks: List<Track>,
    onPick: (List<Track>, String) -> Unit,
    state: MutableState<Boolean>,
    selectionMode: MutableState<Boolean>,
    selectedTracks: MutableState<Set<String>>,
    playlistId: String,
) {
    state.value = false
    selectionMode.value = false
    selectedTracks.value = emptySet()
    onPick(visibleTracks, playlistId)
}

/**
 * The dialog state is cleared before onDismiss runs, so the dialog is already closed when the
 * callback executes.
 */
private fun onDialogDismissed(onDismiss: () -> Unit, state: MutableState<Boolean>) {
    state.value = false
    onDismiss()
}
