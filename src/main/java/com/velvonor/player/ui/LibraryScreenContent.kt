/*
 * Lays out the library screen and the small pieces that it and its tabs are built from.
 * LibraryScreenContent keeps no state of its own. It reads and writes the caller's MutableState
 * holders for the open detail page, selection mode, selected ids, the active tab name and the
 * dialog flags. So a click here usually just flips one of those flags, and whatever reacts to the
 * flag lives outside this function. Playing a list, shuffling and deleting one track are small
 * lambdas shared by the detail page, the tab content and the selection toolbar. The other
 * composables are rows, a header and a search bar; their choices go back through callbacks, and
 * only the sort menu's open flag is held locally.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.model.TrackFilterOption
import com.velvonor.player.model.TrackSortOption
import com.velvonor.player.tutorial.TutorialTarget

/** The library body: a detail page, or the header, tab row and tab content; the selection toolbar below. */
@Composable
internal fun LibraryScreenContent(
    pad: Dp,
    displayedTracks: List<Track>,
    batchSelectedTracks: List<Track>,
    onPlayNext: (List<Track>) -> Unit,
    isSelecting: MutableState<Boolean>,
    searchQuery: String,
    showHeader: Boolean,
    isCompact: Boolean,
    onSearch: () -> Unit,
    onShowMenu: () -> Unit,
    tutorial: TutorialController?,
    onClearSelection: () -> Unit,
    activeLibraryTab: LibraryTab,
    activeDetail: MutableState<LibraryDetail?>,
    selectedTrackIds: MutableState<Set<String>>,
    showBatchAddToPl: MutableState<Boolean>,
    showBatchDelete: MutableState<Boolean>,
    playlists: List<Playlist>,
    tracks: List<Track>,
    favTracks: List<Track>,
    playerState: PlayerState,
    onPlayTrack: (Track, List<Track>) -> Unit,
    allPlaylists: List<Playlist>,
    onTrackAction: (Track, String, Boolean) -> Unit,
    onTrackRemove: (Track) -> Unit,
    onTrackAdd: (Track) -> Unit,
    onPlayAll: ((List<Track>) -> Unit)?,
    onBack: () -> Unit,
    onTrackSelected: (Track) -> Unit,
    onFavoriteToggle: (Boolean) -> Unit,
    showRenameDialog: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
    activeTab: MutableState<String>,
    trackListState: LazyListState,
    onTabChanged: (String) -> Unit,
    playlistGridState: LazyGridState,
    albumGridState: LazyGridState,
    libTracks: List<Track>,
    artistGridState: LazyGridState,
) {
    // 播放全部 and the selection's play go through the list in order from its first track; 随机播放
    // takes the shuffle starter (onPlayAll) when there is one.
    val playList: (List<Track>) -> Unit = { list -> list.firstOrNull()?.let { onPlayTrack(it, list) } }
    // Deleting one track reuses the batch delete flow. The selection is replaced by just this
    // track's id, which discards anything already selected, and then the batch delete flag is
    // raised. Whatever handles that flag therefore sees a one-element selection.
    val deleteOne: (Track) -> Unit = { selectedTrackIds.value = setOf(it.id); showBatchDelete.value = true }
    Column(Modifier.fillMaxSize().testTag("library-screen")) {
        // Read once per composition. While this is non-null, the detail page replaces the header,
        // tabs and tab content, but the selection toolbar below still appears in selection mode.
        val detail = activeDetail.value
        // The body takes all the remaining height, which keeps the selection toolbar pinned at the
        // bottom of the column.
        Box(Modifier.weight(1f)) {
            if (detail != null) {
                // Back clears activeDetail directly. Play all runs playList over displayedTracks
                // starting from its first track. Shuffle prefers onPlayAll; otherwise it plays a
                // shuffled copy, so tracks A, B, C might become C, A, B and start at C. An empty
                // list plays nothing in that fallback, because playList needs a first track.
                // Rename and delete are only supplied for a playlist page; every other detail kind
                // gets null.
                LibraryDetailView(
                    detail, playlists, libTracks, favTracks, playerState, { activeDetail.value = null }, onPlayTrack,
                    allPlaylists, onTrackAction, onTrackRemove, { onPlayNext(listOf(it)) }, onPlayNext,
                    { playList(displayedTracks) }, { if (onPlayAll != null) onPlayAll(displayedTracks) else displayedTracks.shuffled().let(playList) },
                    isSelecting.value, selectedTrackIds.value, { id -> toggleTrackSelect(selectedTrackIds, id) }, pad,
                    deleteOne, onTrackAdd,
                    onRename = if (detail is LibraryDetail.PlaylistDetail) ({ showRenameDialog.value = true }) else null,
                    onDeletePlaylist = if (detail is LibraryDetail.PlaylistDetail) ({ showDeleteDialog.value = true }) else null,
                )
            } else Column(Modifier.fillMaxSize()) {
                // The header row gives the title all the spare width, so the icon buttons stay
                // packed at the end.
                Row(Modifier.fillMaxWidth().padding(horizontal = pad, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("音乐库", style = MaterialTheme.typography.headlineMedium, color = ResonanceColors.textPrimary, modifier = Modifier.weight(1f))
                    IconButton(onClick = onSearch) { Icon(Icons.Default.Search, "搜索") }
                    // On a phone no top bar carries the tasks button, so the tutorial's tasks steps get one here.
                    if (isCompact && tutorial?.step?.target == TutorialTarget.Tasks) {
                        IconButton(onClick = { tutorial.onNavigate(LibraryDestination.Tasks) }, Modifier.tutorialTarget(TutorialTarget.Tasks)) { Icon(Resonance117Icons.Tasks, "任务列表") }
                    }
                    // Toggling selection mode clears the selected ids both on entering and on
                    // leaving, so a new selection never starts with leftover ids.
                    IconButton(onClick = { isSelecting.value = !isSelecting.value; selectedTrackIds.value = emptySet() }) {
                        Icon(Icons.Default.CheckCircle, "批量选择")
                    }
                    if (isSelecting.value) {
                        // The delete action exists only in selection mode. It stays disabled while
                        // batchSelectedTracks is empty, and it only raises the batch delete flag.
                        IconButton(onClick = { showBatchDelete.value = true }, enabled = batchSelectedTracks.isNotEmpty()) {
                            Icon(Icons.Default.Delete, "删除所选")
                        }
                    }
                }
                // The empty-library panel replaces the tab row only when showHeader is set and
                // tracks is empty. With showHeader false, an empty library still gets the tab row
                // and tab content.
                if (showHeader && tracks.isEmpty()) {
                    Box(Modifier.weight(1f)) { EmptyLibrary(onClearSelection, { onFavoriteToggle(false) }, null, onShowMenu) }
                } else {
                    // Choosing a tab stores the enum's name string in activeTab, not the enum
                    // itself. Anything that reads activeTab must map the name back to a
                    // LibraryTab.
                    LibraryTabRow(activeLibraryTab, { activeTab.value = it.name }, Modifier.padding(horizontal = pad), isCompact)
                    Box(Modifier.weight(1f)) {
                        // The tab is passed by ordinal, so reordering the LibraryTab entries
                        // changes which index arrives here. libTracks appears twice in this
                        // argument list.
                        libraryTabContent(
                            activeLibraryTab.ordinal, trackListState, tracks, libTracks, playerState, onPlayTrack,
                            allPlaylists, onTrackAction, deleteOne, onTrackRemove, pad, onTrackAdd, playlists,
                            onTabChanged, onClearSelection, playlistGridState, albumGridState, libTracks,
                            artistGridState, activeDetail, isSelecting, selectedTrackIds,
                        )
                    }
                }
            }
        }
        // The toolbar counts batchSelectedTracks, not the raw id set. Select all and select
        // missing work on displayedTracks, the tracks currently in view. Play follows the same
        // first-track rule as play all, so an empty selection plays nothing. Closing both leaves
        // selection mode and clears the ids.
        if (isSelecting.value) {
            MultiSelectToolbar(
                batchSelectedTracks.size, displayedTracks, selectedTrackIds.value,
                { selectAllInView(displayedTracks, selectedTrackIds) }, { deselectAll(selectedTrackIds) },
                { selectMissingInView(displayedTracks, selectedTrackIds) },
                { playList(batchSelectedTracks) }, { onPlayNext(batchSelectedTracks) },
                { showBatchAddToPl.value = true },
                { isSelecting.value = false; selectedTrackIds.value = emptySet() },
                Modifier.padding(horizontal = pad),
            )
        }
    }
}

/** The header of a detail page: back, artwork, title, count, play all and shuffle. */
@Composable
internal fun LibraryDetailHeader(
    onBack: () -> Unit,
    onPlay: () -> Unit,
    onShuffle: () -> Unit,
    title: String,
    subtitle: String,
    tracks: List<Track>,
    seed: Int,
    artworkPath: String?,
    onRename: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            AlbumArtwork(seed, Modifier.size(96.dp), 16.dp, artworkPath)
            Column(Modifier.weight(1f)) {
                // Long titles wrap to at most two lines and then end in an ellipsis.
                Text(title, style = MaterialTheme.typography.headlineSmall, color = ResonanceColors.textPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(subtitle, color = ResonanceColors.muted)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Play all and shuffle are disabled when tracks is empty, so onPlay and onShuffle
            // never fire for an empty page. Rename and delete appear only when their callbacks are
            // non-null.
            TextButton(onClick = onPlay, enabled = tracks.isNotEmpty()) { Icon(Icons.Default.PlayArrow, null); Text("播放全部") }
            TextButton(onClick = onShuffle, enabled = tracks.isNotEmpty()) { Icon(Icons.Default.Shuffle, null); Text("随机播放") }
            onRename?.let { TextButton(onClick = it) { Icon(Icons.Default.Edit, null); Text("重命名") } }
            onDelete?.let { TextButton(onClick = it) { Icon(Icons.Default.Delete, null); Text("删除歌单") } }
        }
    }
}

/** One row of the Tracks tab. */
@Composable
internal fun TrackListItem(
    track: Track,
    selectedId: String?,
    spotlightId: String?,
    onPlay: () -> Unit,
    playlists: List<Playlist>,
    onAddTrackToPlaylist: (Track, String, Boolean) -> Unit,
    onDeleteTrack: (Track) -> Unit,
    isPlaying: Boolean,
    onShareTrack: () -> Unit,
    onRenameTrack: (Track) -> Unit,
    selectionMode: Boolean,
    isSelected: Boolean,
    onToggleSelect: () -> Unit,
) {
    // A row is active when its id equals selectedId, and it shows as playing only when the player
    // is playing and it is that same row. Only the row whose id matches spotlightId carries the
    // tutorial's track-list target.
    TrackRow(
        track = track, isActive = track.id == selectedId, isPlaying = isPlaying && track.id == selectedId,
        onClick = onPlay, playlists = playlists, onAddToPlaylist = onAddTrackToPlaylist,
        onFavorite = { onShareTrack() }, onDetails = onRenameTrack, onPlayNow = { onPlay() },
        modifier = if (track.id == spotlightId) Modifier.tutorialTarget(com.velvonor.player.tutorial.TutorialTarget.TrackList) else Modifier,
        selectionMode = selectionMode, selected = isSelected, onSelectClick = onToggleSelect, onDelete = onDeleteTrack,
    )
}

/** One row of the local search results. */
@Composable
internal fun LazyItemScope.SearchResultItem(
    index: Int,
    track: Track,
    hits: List<Track>,
    state: PlayerState,
    selectedIds: Set<String>,
    onPlay: (Track, List<Track>) -> Unit,
    playlists: List<Playlist>,
    onPlaylistToggle: (Track, String, Boolean) -> Unit,
    onFavorite: (Track) -> Unit,
    onDetails: (Track) -> Unit,
    selecting: Boolean,
    onToggleSelect: (String) -> Unit,
    onTap: ((Track) -> Unit)?,
) {
    // The row is matched to the player's current track by id. A tap first hands the track to the
    // optional onTap and then starts playback with the whole hits list as the queue. Playing one
    // result therefore queues the other results too.
    val current = state.currentTrack?.id == track.id
    TrackRow(
        track = track, isActive = current, isPlaying = current && state.isPlaying,
        onClick = { onTap?.invoke(track); onPlay(track, hits) }, playlists = playlists,
        onAddToPlaylist = onPlaylistToggle, onFavorite = onFavorite, onDetails = onDetails,
        selectionMode = selecting, selected = track.id in selectedIds, onSelectClick = { onToggleSelect(track.id) },
    )
}

/** Search field with sort and filter choices for the Tracks tab. */
@Composable
internal fun LibrarySearchBar(
    sort: TrackSortOption,
    onSortChange: (TrackSortOption) -> Unit,
    filter: TrackFilterOption,
    onFilterChange: (TrackFilterOption) -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
) {
    // Only the menu's open flag is kept here. The sort, filter and query come from the caller and
    // change only through the callbacks.
    var sortOpen by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                query, onQueryChange, Modifier.weight(1f), singleLine = true,
                placeholder = { Text("在歌曲中查找") }, leadingIcon = { Icon(Icons.Default.Search, null) },
            )
            Box {
                TextButton(onClick = { sortOpen = true }) { Text(sort.label) }
                // The menu closes on dismiss or after a choice, and a choice is reported before
                // the menu closes.
                DropdownMenu(sortOpen, { sortOpen = false }) {
                    TrackSortOption.entries.forEach { option ->
                        DropdownMenuItem(text = { Text(option.label) }, onClick = { onSortChange(option); sortOpen = false })
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // There is one chip per TrackFilterOption entry, and the chip equal to filter is
            // marked selected. Tapping the selected chip reports the same option again; it does
            // not clear the filter.
            TrackFilterOption.entries.forEach { option ->
                FilterChip(selected = filter == option, onClick = { onFilterChange(option) }, label = { Text(option.label) })
            }
        }
    }
}

/** Shown on the Tracks tab while the library holds no track. */
@Composable
internal fun EmptyLibraryCard(onOpenFavorites: () -> Unit) {
    // While the library is empty, this panel offers a way into favourites. The spacer after it
    // keeps 8dp below the panel.
    ListPanel("曲库还是空的", "导入音乐后，歌曲会显示在这里。", Modifier.padding(vertical = 12.dp)) {
        TextButton(onClick = onOpenFavorites) { Text("我的收藏") }
    }
    Spacer(Modifier.size(8.dp))
}
