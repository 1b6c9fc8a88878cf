/*
 * Renders the music library screen: a header row whose title and buttons depend on layout size,
 * selection mode and the tutorial step, an optional multi-select toolbar, an optional banner, and
 * an animated detail area that hosts LibraryPage. The incoming tracks, albums, artists and
 * playlists are filtered by one shared search query, the last three are sorted, and the list for
 * the current tab or open detail becomes visibleItems, which drives selection. The selectedTab,
 * selectionMode, selectedIds and selectedDetail state objects are shared with LibraryPage and the
 * toolbar, and all of them read and write the same values. Three back handlers with exclusive
 * conditions close selection mode first, then the open detail, then search.
 */
package com.velvonor.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.glassControlSurface
import com.velvonor.player.design.localReducedMotion
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.PlayerState
import com.velvonor.player.tutorial.TutorialTarget

/**
 * Top-level tabs of the library; each tab picks which filtered list becomes visibleItems and which
 * subtitle the header shows.
 */
enum class LibraryTab { Tracks, Playlists, Artists, Albums }

/**
 * Stateless toward its data: every list comes from the caller and every change leaves through the
 * callbacks, except the view state held here (tab, detail, selected ids, search). selectionMode is
 * owned by the caller as a MutableState so both sides see the same flag; this function sets it
 * when batch selection starts or ends.
 */
@Composable
fun LibraryScreen(
    tracks: List<LocalTrack>,
    albums: List<LocalAlbum>,
    artists: List<LocalArtist>,
    playlists: List<LocalPlaylist>,
    playerState: PlayerState,
    queue: List<LocalTrack>,
    banner: String?,
    selectedSourceName: String?,
    isLarge: Boolean,
    edgePadding: Dp,
    modifier: Modifier = Modifier,
    initialTab: LibraryTab = LibraryTab.Tracks,
    initialSelection: LibraryDetail? = null,
    initialSortOrder: LibrarySortOrder = LibrarySortOrder.DateAdded,
    initialFilterText: String = "",
    initialTrackListMode: TrackListMode = TrackListMode.List,
    showBackOnLibrary: Boolean = false,
    onBackClick: () -> Unit = {},
    onOpenSettings: () -> Unit,
    onCreateLocalPlaylist: () -> Unit,
    onImportPlaylist: () -> Unit,
    onChooseFolder: () -> Unit,
    onRescan: () -> Unit,
    onSearch: () -> Unit,
    onAddToPlaylist: (LocalTrack) -> Unit,
    onAddByUrl: () -> Unit,
    onPlay: (List<LocalTrack>, Int) -> Unit,
    onPlayTrack: (LocalTrack) -> Unit,
    onPlayNext: (LocalTrack) -> Unit,
    onAddToQueue: (LocalTrack) -> Unit = {},
    onDeleteTrack: (LocalTrack) -> Unit,
    onDeletePlaylist: (LocalPlaylist) -> Unit,
    onDeleteTracks: (List<LocalTrack>) -> Unit,
    onSelectionChange: (Int) -> Unit = {},
    onExitSelectionMode: () -> Unit,
    onSetFavorite: (LocalTrack, Boolean) -> Unit,
    onAddTracksToPlaylist: (LocalPlaylist, List<LocalTrack>) -> Unit = { _, _ -> },
    onOpenTasks: () -> Unit = {},
    onSelectSource: (String?) -> Unit = {},
    onPlaylistOpen: (LocalPlaylist) -> Unit = {},
    onAlbumTracksOpen: (LocalAlbum) -> Unit = {},
    onArtistTracksOpen: (LocalArtist) -> Unit = {},
    tutorialController: TutorialController? = null,
    selectionMode: MutableState<Boolean>,
    onCreatePlaylist: () -> Unit = {},
) {
    // Nullable feature set from a composition local; when it is null the Tasks entries are hidden
    // and an open TrackDetail is closed by the effect further down.
    val features = localMusicFeatures.current
    // Keyed on initialTab, so a new initialTab from the caller resets the tab, while a tab the
    // user picks survives recomposition; it is not saved across configuration changes.
    val selectedTab = remember(initialTab) { mutableStateOf(initialTab) }

    // Unkeyed remember, so initialSelection is read only on first composition and later values of
    // that parameter are ignored.
    val selectedDetail = remember { mutableStateOf<LibraryDetail?>(initialSelection) }
    // Starts as an empty set and is read only once, as the first value of selectedIds below.
    val rememberedSelectedIds = rememberSaveable {
        mutableStateOf(emptySet<String>())
    }
    // Holds the stableKey strings of the selected items (matched at the selectedItems step) and is
    // saved through the saver built from rememberLibrarySaver, so a selection can outlive the
    // composition.
    val selectedIds = rememberSaveable(saver = mutableStateSaver(::rememberLibrarySaver)) {
        mutableStateOf(rememberedSelectedIds.value)
    }
    val showAddToPlaylist = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }

    // Search State
    val searchExpanded = remember { mutableStateOf(false) }
    // One query string feeds all four filters below; the third back handler collapses search and
    // resets it to "", which brings back the unfiltered lists.
    val searchQuery = remember { mutableStateOf("") }

    // Highest priority: while selecting, back leaves selection mode and clears the ids instead of
    // closing a detail or search. The three conditions exclude each other, so only one handler is
    // enabled at any time.
    BackHandler(enabled = selectionMode.value) {
        selectionMode.value = false
        selectedIds.value = emptySet()
    }
    // Runs only outside selection mode; clearing the detail returns the content area to the tab
    // list.
    BackHandler(enabled = !selectionMode.value && selectedDetail.value != null) {
        selectedDetail.value = null
    }
    // Runs only when no selection and no detail is active, so search is the last thing a back
    // press unwinds here.
    BackHandler(enabled = !selectionMode.value && selectedDetail.value == null && searchExpanded.value) {
        searchExpanded.value = false
        searchQuery.value = ""
    }

    // When all four input lists are empty at once, any open detail is dropped so it is not left
    // showing over an empty library.
    LaunchedEffect(tracks, albums, artists, playlists) {
        if (tracks.isEmpty() && albums.isEmpty() && artists.isEmpty() && playlists.isEmpty()) {
            selectedDetail.value = null
        }
    }

    // Report the selection size
    LaunchedEffect(selectionMode.value, selectedIds.value, onSelectionChange) {
        // The key includes selectionMode, so entering or leaving it re-reports the count even when
        // the set is unchanged; both paths clear the set, so the reported value there is 0.
        onSelectionChange(selectedIds.value.size)
    }

    // Re-runs when the detail or the favorites entitlement tier changes; a TrackDetail is closed
    // whenever features is null, while album, artist and playlist details stay open.
    LaunchedEffect(selectedDetail.value, features?.favoritesGate?.entitlementTier) {
        val detail = selectedDetail.value
        if (detail is LibraryDetail.TrackDetail && features == null) {
            selectedDetail.value = null
        }
    }

    // Filter the library by the search query
    val trackQuery = searchQuery.value
    // Case-insensitive substring match on title or artist, so the query "rain" keeps a track
    // titled "Night Rain". An empty query returns the input list itself.
    val filteredTracks = remember(trackQuery, tracks) {
        if (trackQuery.isEmpty()) tracks
        else tracks.filter {
            it.title.contains(trackQuery, ignoreCase = true) || it.artist.contains(trackQuery, ignoreCase = true)
        }
    }

    val albumQuery = searchQuery.value
    // Albums match on title or artist, the same rule as tracks.
    val filteredAlbums = remember(albumQuery, albums) {
        if (albumQuery.isEmpty()) albums
        else albums.filter {
            it.title.contains(albumQuery, ignoreCase = true) || it.artist.contains(albumQuery, ignoreCase = true)
        }
    }

    val playlistQuery = searchQuery.value
    // Playlists match on title only.
    val filteredPlaylists = remember(playlistQuery, playlists) {
        if (playlistQuery.isEmpty()) playlists
        else playlists.filter {
            it.title.contains(playlistQuery, ignoreCase = true)
        }
    }

    val artistQuery = searchQuery.value
    // Artists match on name only.
    val filteredArtists = remember(artistQuery, artists) {
        if (artistQuery.isEmpty()) artists
        else artists.filter {
            it.name.contains(artistQuery, ignoreCase = true)
        }
    }

    // Sorted lists
    val sortedAlbums = remember(filteredAlbums) {
        // Newest first by first-added time; a zero or negative time is treated as 0 and sorts
        // last. Times 500, -1, 900 give the order 900, 500, -1, and the stable sort keeps ties in
        // input order.
        filteredAlbums.sortedByDescending { it.firstAddedAtEpochMillis().takeIf { ts -> ts > 0L } ?: 0L }
    }
    val sortedArtists = remember(filteredArtists) {
        // Lowercasing makes the order case-insensitive, so "alpha" comes before "Beta".
        filteredArtists.sortedBy { it.name.lowercase() }
    }
    val sortedPlaylists = remember(filteredPlaylists) {
        // Most recently updated playlist first.
        filteredPlaylists.sortedByDescending { it.updatedAt }
    }
    // Tracks stay in the order the caller gave; only albums, artists and playlists are sorted
    // here. The result is typed as a list of Any so one selection path can handle every tab.
    val visibleItems = remember(selectedTab.value, filteredTracks, sortedAlbums, sortedArtists, sortedPlaylists, selectedDetail.value) {
        // With an album, artist or playlist detail open, the visible items are that detail's
        // tracks; otherwise they are the current tab's list.
        when (selectedDetail.value) {
            is LibraryDetail.AlbumDetail, is LibraryDetail.ArtistDetail, is LibraryDetail.PlaylistDetail ->
                (selectedDetail.value as LibraryDetail.TracksDetail).tracks
            null -> when (selectedTab.value) {
                LibraryTab.Tracks -> filteredTracks
                LibraryTab.Albums -> sortedAlbums
                LibraryTab.Artists -> sortedArtists
                LibraryTab.Playlists -> sortedPlaylists
            }.cast<Any>()
        }
    }
    // Ids stay in selectedIds when their items leave visibleItems (a tab switch or a search), so
    // they still count in the toolbar and onSelectionChange, but only visible matches reach the
    // actions.
    val selectedItems = remember(visibleItems, selectedIds.value) {
        visibleItems.filter { it.stableKey() in selectedIds.value }
    }
    // Action for the selected items: inside a detail it plays the selected tracks from index 0 if
    // any are selected; on the Tracks tab it plays them from index 0; on the other tabs it opens
    // an item only when exactly one is selected.
    val onSelectedAction: (List<Any>) -> Unit = { items ->
        when (selectedDetail.value) {
            is LibraryDetail.AlbumDetail, is LibraryDetail.ArtistDetail, is LibraryDetail.PlaylistDetail ->
                items.cast<LocalTrack>().takeIf { it.isNotEmpty() }?.let { onPlay(it, 0) }
            null -> when (selectedTab.value) {
                LibraryTab.Tracks -> onPlay(items.cast(), 0)
                // singleOrNull returns null for zero or for two or more albums, so selecting two
                // albums does nothing here.
                LibraryTab.Albums -> items.cast<LocalAlbum>().singleOrNull()?.let { onAlbumTracksOpen(it) }
                LibraryTab.Artists -> items.cast<LocalArtist>().singleOrNull()?.let { onArtistTracksOpen(it) }
                LibraryTab.Playlists -> items.cast<LocalPlaylist>().singleOrNull()?.let { onPlaylistOpen(it) }
            }
        }
    }

    BoxWithConstraints(modifier) {
        // A height below 360 dp counts as compact, which removes the header's vertical padding,
        // hides the subtitle and shrinks the title style.
        val isCompact = maxHeight < 360.dp
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = edgePadding, vertical = if (isCompact) 0.dp else 8.dp)
                    .heightIn(min = 52.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier
                        .weight(1f)
                        .padding(
                            start = 0.dp,
                            end = 0.dp,
                            top = if (isCompact) 0.dp else 8.dp,
                            bottom = if (isCompact) 0.dp else 12.dp,
                        ),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Style falls back in order: compact height uses titleLarge, then large
                    // layouts use headlineLarge, and all others use displayLarge. The text
                    // switches to the batch-selection heading while selecting.
                    Text(
                        text = if (selectionMode.value) "批量选择" else "音乐库",
                        color = ResonanceColors.textPrimary,
                        style = if (isCompact) MaterialTheme.typography.titleLarge else if (isLarge) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.displayLarge,
                    )
                    // The per-tab subtitle shows only on the plain tab list: not compact, not
                    // selecting and no detail open.
                    if (!isCompact && !selectionMode.value && selectedDetail.value == null) {
                        Text(
                            text = when (selectedTab.value) {
                                LibraryTab.Tracks -> "把喜欢的声音，留在身边。"
                                LibraryTab.Playlists -> "每一种心情，都有自己的歌单。"
                                LibraryTab.Artists -> "熟悉的声音，值得再次遇见。"
                                LibraryTab.Albums -> "从第一首到最后一首。"
                            },
                            color = ResonanceColors.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Standalone back button for non-large layouts only; large layouts offer back as
                // the last overflow menu item.
                if (showBackOnLibrary && !isLarge) {
                    TextButton(onClick = onBackClick) { Text("返回", color = ResonanceColors.primary) }
                }
                // Three header variants: large and not selecting gives search, the optional
                // tutorial Tasks button and the overflow menu; not large and not selecting gives
                // batch-select and create buttons; selecting gives only the exit button.
                if (!selectionMode.value && isLarge) {
                    val moreExpanded = remember { mutableStateOf(false) }
                    // Reads the same composition local as the outer features value, within this
                    // branch.
                    val features = localMusicFeatures.current
                    AccessibleIconButton(
                        "搜索本地音乐",
                        onSearch,
                        Modifier.glassControlSurface(),
                    ) {
                        AppIcon(AppIconName.Search, color = ResonanceColors.primary, modifier = Modifier.size(20.dp))
                    }
                    // A separate Tasks button exists only while the tutorial step targets Tasks
                    // and features are present, which gives that step a visible element tagged
                    // with tutorialTarget; at other times Tasks is reached through the overflow
                    // menu.
                    if (features != null && tutorialController?.step?.target == TutorialTarget.Tasks) {
                        AccessibleIconButton(
                            "任务列表",
                            onAction = { features.onNavigate(LibraryDestination.Tasks) },
                            modifier = Modifier
                                .tutorialTarget(TutorialTarget.Tasks)
                                .glassControlSurface(),
                        ) {
                            AppIcon(AppIconName.Cloud, color = ResonanceColors.primary, modifier = Modifier.size(20.dp))
                        }
                    }
                    if (tutorialController?.step?.target == TutorialTarget.CreatePlaylist) {
                        // During the tutorial the create button takes the place of the overflow menu.
                        AccessibleIconButton("新建歌单", onCreatePlaylist, Modifier.tutorialTarget(TutorialTarget.CreatePlaylist)) {
                            AppIcon(AppIconName.CreatePlaylist, color = ResonanceColors.primary, modifier = Modifier.size(20.dp))
                        }
                    } else Box(contentAlignment = Alignment.TopStart) {
                        AccessibleIconButton(
                            "更多曲库操作",
                            onAction = dropdownOpen@{ moreExpanded.value = true },
                            modifier = Modifier.glassControlSurface(),
                        ) {
                            AppIcon(AppIconName.More, color = ResonanceColors.primary, modifier = Modifier.size(20.dp))
                        }
                        // Anchored to the overflow button inside the TopStart box; a tap outside
                        // dismisses it, and each item closes the menu before running its action.
                        DropdownMenu(
                            expanded = moreExpanded.value,
                            onDismissRequest = { moreExpanded.value = false },
                        ) {
                            DropdownMenuItem(
                                text = { Text("新建歌单") },
                                leadingIcon = { AppIcon(AppIconName.CreatePlaylist, contentDescription = null, tint = ResonanceColors.primary, modifier = Modifier.size(20.dp)) },
                                onClick = dropdownOpen@{ moreExpanded.value = false; onCreatePlaylist() }
                            )
                            // Entering batch selection always starts from an empty set, so ids
                            // from an earlier session do not carry over.
                            DropdownMenuItem(
                                text = { Text("批量选择") },
                                leadingIcon = { AppIcon(AppIconName.Check, contentDescription = null, tint = ResonanceColors.primary, modifier = Modifier.size(20.dp)) },
                                onClick = dropdownOpen@{ moreExpanded.value = false; selectionMode.value = true; selectedIds.value = emptySet() }
                            )
                            // Tasks appears in the menu only when features are present, since it
                            // navigates through features.onNavigate.
                            if (features != null) {
                                DropdownMenuItem(
                                    text = { Text("任务列表") },
                                    leadingIcon = { AppIcon(AppIconName.Cloud, contentDescription = null, tint = ResonanceColors.primary, modifier = Modifier.size(20.dp)) },
                                    onClick = dropdownOpen@{ moreExpanded.value = false; features.onNavigate(LibraryDestination.Tasks) }
                                )
                            }
                            // On large layouts the back action lives here, matching the standalone
                            // back button used on smaller layouts.
                            if (showBackOnLibrary) {
                                DropdownMenuItem(
                                    text = { Text("返回") },
                                    onClick = dropdownOpen@{ moreExpanded.value = false; onBackClick() }
                                )
                            }
                        }
                    }
                } else if (!selectionMode.value) {
                    // Compact entry to batch selection; like the menu item, it clears any earlier
                    // ids.
                    IconButton(onClick = { selectionMode.value = true; selectedIds.value = emptySet() }) {
                        AppIcon(AppIconName.Check, contentDescription = "批量选择", tint = ResonanceColors.primary, modifier = Modifier.size(22.dp))
                    }
                    AccessibleIconButton("新建歌单", onCreatePlaylist, Modifier.tutorialTarget(TutorialTarget.CreatePlaylist)) {
                        AppIcon(AppIconName.CreatePlaylist, color = ResonanceColors.primary, modifier = Modifier.size(22.dp))
                    }
                } else {
                    // Leaving selection mode also empties the set, so the next batch starts fresh
                    // and the reported count drops to 0.
                    TextButton(onClick = {
                        selectionMode.value = false
                        selectedIds.value = emptySet()
                    }) { Text("退出", color = ResonanceColors.muted) }
                }
            }

            if (selectionMode.value) {
                // Select-all adds the visible keys to the current set, so ids picked earlier stay
                // selected. Select-missing adds visible tracks whose sourceKind is "download" and
                // whose isCached is false. The queue action runs onSelectedAction, and the
                // add-to-playlist and delete actions only raise their flags; all three do nothing
                // when no visible item is selected.
                MultiSelectToolbar(
                    selectedIds.value.size,
                    visibleItems,
                    selectedIds.value,
                    onSelectAll = { selectedIds.value += visibleItems.map { it.stableKey() } },
                    onDeselectAll = { selectedIds.value = emptySet() },
                    onSelectMissing = { selectedIds.value += visibleItems.filter { it.cast<LocalTrack>().sourceKind == "download" && !it.cast<LocalTrack>().isCached }.map { it.stableKey() } },
                    onAddToQueue = { selectedItems.takeIf { it.isNotEmpty() }?.let(onSelectedAction) },
                    onAddToPlaylist = { if (selectedItems.isNotEmpty()) showAddToPlaylist.value = true },
                    onDelete = { if (selectedItems.isNotEmpty()) showDeleteConfirm.value = true },
                    onClose = { selectionMode.value = false; selectedIds.value = emptySet() },
                    modifier = Modifier.padding(horizontal = edgePadding),
                )
            }

            // The banner takes a row only when the caller passes non-null text.
            if (banner != null) {
                Surface(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = edgePadding, vertical = 6.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = ResonanceColors.primarySoft,
                ) {
                    Text(
                        banner,
                        Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                        color = ResonanceColors.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            val reducedMotion = localReducedMotion.current
            // Animates between the tab list and details as selectedDetail changes; weight(1f)
            // gives it all the height left below the header, toolbar and banner, and the inner box
            // keeps content clear of the bottom area through mainScrollBottomContentPadding.
            LibraryDetailTransition(
                selectedDetail.value,
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) { detail ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = mainScrollBottomContentPadding())
                ) {
                    // Receives the shared state objects themselves, so tab, selection and id
                    // changes made inside LibraryPage show up here at once. Its own back button
                    // and default actions are turned off. Opening a playlist sets a local
                    // PlaylistDetail. The single-track shuffle plays tracks[index] first, then the
                    // remaining tracks shuffled; for tracks A, B, C, D and index 2 the queue is C,
                    // then A, B and D in random order. That index refers to the unfiltered tracks
                    // list.
                    LibraryPage(
                        detail = detail,
                        selectedTab = selectedTab,
                        selectionMode = selectionMode,
                        selectedIds = selectedIds,
                        showBackButton = false,
                        showDefaultActions = false,
                        onBack = { selectedDetail.value = null },
                        onPlayTrack = onPlayTrack,
                        onShuffleTrack = { index -> onPlay(listOf(tracks[index]) + tracks.filterIndexed { i, _ -> i != index }.shuffled(), 0) },
                        onPlayNext = onPlayNext,
                        onAddToQueue = onAddToQueue,
                        onAddToPlaylist = onAddToPlaylist,
                        onAddByUrl = onAddByUrl,
                        onBatchSelect = { selectionMode.value = true; selectedIds.value = emptySet() },
                        onCreatePlaylist = onCreatePlaylist,
                        onTrackDetail = onPlayTrack,
                        onOpenPlaylist = { selectedDetail.value = LibraryDetail.PlaylistDetail(it) },
                        onDeleteTrack = onDeleteTrack,
                        onDeletePlaylist = onDeletePlaylist,
                        onSetFavorite = onSetFavorite,
                        onShuffle = onPlay,
                        onPlaylistShuffle = onPlay,
                        onOpenTrackLyrics = { track -> onPlayTrack(track) },
                        onChooseFolder = onChooseFolder,
                        onRescan = onRescan,
                        onLoadMoreScrobbles = { },
                        tracks = tracks,
                        albums = albums,
                        artists = artists,
                        playlists = playlists,
                        selectedSourceName = selectedSourceName,
                        playerState = playerState,
                        onOpenSettings = onOpenSettings,
                        initialSortOrder = initialSortOrder,
                        initialFilterText = initialFilterText,
                        initialTrackListMode = initialTrackListMode,
                        tutorialController = tutorialController,
                        coordinatorDrivenTabs = true,
                    )
                }
            }
        }
    }
}
