/*
 * Builds the library screen: an overflow menu row on top, then one of three bodies chosen by
 * state, namely an opened detail, an empty-library placeholder, or a tab row over swipeable pages.
 * LibraryScreen owns the UI state (the selected tab, the open detail, selection mode and the
 * selected ids) and passes it down together with callbacks that write it back. Pages open a detail
 * through onOpenDetail, and the back handler unwinds selection mode first and the detail second.
 * LibraryDetailView then routes each detail kind to a playlist view, a smart-playlist view or a
 * generic container.
 */
package com.velvonor.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.Folder
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.shared.platform.AlbumEntry
import com.velvonor.player.shared.platform.ArtistEntry
import org.jetbrains.compose.resources.stringResource

/**
 * Data flows in through the list parameters and out through the callbacks; the only state this
 * function writes is its own remembered UI state, which child composables change through the
 * lambdas passed to them.
 */
@Composable
fun LibraryScreen(
    tracks: List<Track>,
    playlists: List<Playlist>,
    folders: List<Folder>,
    albums: List<AlbumEntry>,
    artists: List<ArtistEntry>,
    playerState: PlayerState,
    isScanning: Boolean,
    horizontalPadding: Dp,
    tabsEnabled: Boolean,
    canClearLibrary: Boolean,
    featureController: MusicFeatureController?,
    tutorialController: TutorialController?,
    onPlayTracks: (Track, List<Track>) -> Unit,
    onPlayAllTracks: ((List<Track>) -> Unit)?,
    onToggleShuffle: () -> Unit,
    onPlaylistAddTrack: (String, String, (String?) -> Unit) -> Unit,
    onArtistClick: (ArtistEntry) -> Unit,
    onFolderClick: (Folder) -> Unit,
    onTrackMenu: (Track) -> Unit,
    onEmptyAction: (Boolean) -> Unit,
    onAddLocalMusic: () -> Unit,
    onAddMusic: (Boolean) -> Unit,
    onRescan: () -> Unit,
    onImportClick: () -> Unit,
    onClearLibrary: () -> Unit,
) {
    // The tab is saved as its enum name so rememberSaveable can keep it across recreation; the
    // valueOf call below turns it back into a LibraryTab and throws if the stored name matches no
    // entry.
    var tabName by rememberSaveable { mutableStateOf(LibraryTab.Songs.name) }
    val tab = LibraryTab.valueOf(tabName)
    // The detail, the dialog flags and the selection use plain remember, so unlike the tab they
    // reset when the screen is recreated; the two dialog flags are set only by the detail
    // callbacks further down.
    var libraryDetail by remember { mutableStateOf<LibraryDetail?>(null) }
    var editPlaylistVisible by remember { mutableStateOf(false) }
    var deleteConfirmVisible by remember { mutableStateOf(false) }
    var isSelectMode by remember { mutableStateOf(false) }
    var selectedIds by remember { mutableStateOf(emptySet<String>()) }
    // Scroll states are hoisted above the Crossfade and the page transition so lists and grids
    // keep their positions when a detail opens and closes or the page changes; the one listState
    // is handed to every LibraryPage.
    val listState = rememberLazyListState()
    val albumGridState = rememberLazyGridState()
    val artistGridState = rememberLazyGridState()
    val folderGridState = rememberLazyGridState()

    // Assigns a new set instead of mutating, so the state change recomposes readers; for example,
    // toggling "b" in {a, b} gives {a}, and toggling "c" gives {a, b, c}.
    fun toggleSelected(id: String) {
        selectedIds = if (id in selectedIds) selectedIds - id else selectedIds + id
    }

    // Back is intercepted only while something can be unwound, otherwise the system handles it.
    // Selection mode is checked first, so with both active one press leaves selection and clears
    // the ids, and a second press closes the detail.
    BackHandler(enabled = isSelectMode || libraryDetail != null) {
        when {
            isSelectMode -> {
                isSelectMode = false
                selectedIds = emptySet()
            }
            libraryDetail != null -> libraryDetail = null
        }
    }

    Column(Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The expanded flag is scoped to this Box, and every item collapses the menu before
            // running its action.
            var menuExpanded by remember { mutableStateOf(false) }
            IconButton(onClick = { menuExpanded = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = null)
            }
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.library_menu_import)) },
                    onClick = {
                        menuExpanded = false
                        onImportClick()
                    },
                )
                // The Tasks entry appears only when a feature controller is supplied.
                if (featureController != null) {
                    DropdownMenuItem(
                        text = { Text(stringResource(Res.string.library_menu_tasks)) },
                        onClick = {
                            menuExpanded = false
                            featureController.onNavigate(LibraryDestination.Tasks)
                        },
                    )
                }
                // Entering selection mode starts from an empty selection so ids left from an
                // earlier session are not carried over.
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.library_menu_select)) },
                    onClick = {
                        menuExpanded = false
                        isSelectMode = true
                        selectedIds = emptySet()
                    },
                )
                // The clear entry is shown only when the caller allows clearing the library.
                if (canClearLibrary) {
                    DropdownMenuItem(
                        text = { Text(stringResource(Res.string.library_menu_clear)) },
                        onClick = {
                            menuExpanded = false
                            onClearLibrary()
                        },
                    )
                }
            }
        }

        // Crossfade is keyed on the open detail: null shows the library or the empty placeholder,
        // any value shows the detail, and each change animates between them.
        Crossfade(targetState = libraryDetail) { detail ->
            if (detail != null) {
                // The playlist is looked up by id in the current list; it is null for non-playlist
                // details or when no playlist has that id, and that null turns off editing below.
                val playlist = (detail as? LibraryDetail.PlaylistDetail)?.let { playlistDetail ->
                    playlists.firstOrNull { it.id == playlistDetail.playlistId }
                }
                // When the caller gives no play-all callback, a fallback is remembered, keyed on
                // the player state and both callbacks so it is rebuilt when they change. It keeps
                // only tracks with a sourceUri, picks one at random, turns shuffle on if it is off
                // and plays that track with the filtered list as the queue; for example, 5 tracks
                // with 2 lacking a source give a queue of 3.
                val playAllTracks = onPlayAllTracks ?: remember(playerState, onToggleShuffle, onPlayTracks) {
                    { detailTracks: List<Track> ->
                        // Start shuffled playback from a random playable track
                        val playable = detailTracks.filter { it.sourceUri != null }
                        // ifEmpty { null } turns an empty list into null, so random(), which
                        // throws on an empty list, is never reached and nothing plays.
                        val track = playable.ifEmpty { null }?.random()
                        if (track != null) {
                            // The toggle is invoked only when shuffle is currently off, so it
                            // moves shuffle from off to on and leaves it alone when already on.
                            if (!playerState.shuffleEnabled) {
                                onToggleShuffle()
                            }
                            onPlayTracks(track, playable)
                        }
                    }
                }
                // Delete and edit are passed as null unless the playlist exists and no scan is
                // running; otherwise they only raise the local dialog flags.
                val canEditPlaylist = playlist != null && !isScanning
                LibraryDetailView(
                    detail = detail,
                    playlists = playlists,
                    tracks = tracks,
                    folders = folders,
                    playerState = playerState,
                    onBack = { libraryDetail = null },
                    onPlayTracks = onPlayTracks,
                    albums = albums,
                    onPlaylistAddTrack = onPlaylistAddTrack,
                    onArtistClick = onArtistClick,
                    onFolderClick = onFolderClick,
                    onPlayAllTracks = playAllTracks,
                    onDeletePlaylist = if (canEditPlaylist) { { deleteConfirmVisible = true } } else null,
                    onEditPlaylist = if (canEditPlaylist) { { editPlaylistVisible = true } } else null,
                    isSelectMode = isSelectMode,
                    selectedIds = selectedIds,
                    onToggleSelect = ::toggleSelected,
                    contentBottomPadding = horizontalPadding,
                    onEmptyAction = onEmptyAction,
                )
            } else if (tracks.isEmpty() && !isScanning) {
                // Reached only with no tracks and no scan running, so an in-progress scan shows
                // the tab view even with zero tracks. The online button calls onAddMusic with
                // false.
                EmptyLibrary(
                    onAddLocalMusic = onAddLocalMusic,
                    onAddOnlineMusic = { onAddMusic(false) },
                    currentPath = null,
                    onRescan = onRescan,
                )
            } else {
                // Normal library view
                Column(Modifier.fillMaxSize()) {
                    // Tapping a tab stores its name, which feeds the same saved state that swiping
                    // updates.
                    LibraryTabRow(
                        tab = tab,
                        onSelect = { tabName = it.name },
                        modifier = Modifier.padding(horizontal = horizontalPadding),
                        enabled = tabsEnabled,
                    )

                    // Swipe between library tabs
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .testTag("library-page-swipe")
                            .horizontalPageSwipe(
                                tab.ordinal,
                                LibraryTab.entries.size,
                                !isSelectMode && tutorialController?.step == null,
                            ) { page ->
                                tabName = LibraryTab.entries[page].name
                            },
                    ) {
                        // Pages are indexed by LibraryTab ordinal in both the swipe and this
                        // transition, so page n is always LibraryTab.entries[n]. Swiping is turned
                        // off during selection mode or while the tutorial controller has a
                        // non-null step.
                        LibraryTabTransition(tab.ordinal) { page ->
                            LibraryPage(
                                tab = LibraryTab.entries[page],
                                listState = listState,
                                tracks = tracks,
                                folders = folders,
                                playerState = playerState,
                                onPlayTracks = onPlayTracks,
                                albums = albums,
                                onPlaylistAddTrack = onPlaylistAddTrack,
                                onArtistClick = onArtistClick,
                                onFolderClick = onFolderClick,
                                horizontalPadding = horizontalPadding,
                                onEmptyAction = onEmptyAction,
                                playlists = playlists,
                                onTrackMenu = onTrackMenu,
                                onAddLocalMusic = onAddLocalMusic,
                                albumGridState = albumGridState,
                                artistGridState = artistGridState,
                                artists = artists,
                                folderGridState = folderGridState,
                                onOpenDetail = { libraryDetail = it },
                                isSelectMode = isSelectMode,
                                selectedIds = selectedIds,
                                onToggleSelect = ::toggleSelected,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The row shows four fixed tabs, plus Folders when the decrypted "library.shared_folders" setting
 * parses to a non-empty result; that setting is read again on every recomposition, not remembered.
 */
@Composable
private fun LibraryTabRow(
    tab: LibraryTab,
    onSelect: (LibraryTab) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean,
) {
    val visibleTabs = androidx.compose.runtime.remember { listOf(LibraryTab.Songs, LibraryTab.Albums, LibraryTab.Artists, LibraryTab.Playlists) }
    // Hide the 5th tab if the user never created/loaded any folders.
    // It reappears once there is content for it to navigate to.
    val showFoldersTab = com.velvonor.player.ui.library.parseSharedFolders(
        ui.components.ResonanceSettings.decrypted("library.shared_folders"),
    ).isNotEmpty()
    // Folders is only ever appended, so when present it is the fifth and last tab.
    val tabs = if (showFoldersTab) visibleTabs + LibraryTab.Folders else visibleTabs
    // A transparent shadow with zero offset and blur, built once and reused through the text style
    // so tab labels render without a visible shadow.
    val noShadow = androidx.compose.runtime.remember { androidx.compose.ui.graphics.Shadow(color = androidx.compose.ui.graphics.Color.Transparent, offset = androidx.compose.ui.geometry.Offset.Zero, blurRadius = 0f) }
    // The indicator looks up tabPositions by ordinal and is not drawn when tab is not in this row.
    TabRow(
        selectedTabIndex = tab.ordinal,
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onSurface,
        indicator = { tabPositions ->
            tabPositions.getOrNull(tab.ordinal)?.let { position ->
                TabRowDefaults.SecondaryIndicator(
                    modifier = Modifier.tabIndicatorOffset(position),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        },
        modifier = modifier,
        divider = {},
    ) {
        // Selection compares the enum ordinal of the current tab with each item's position in the
        // tabs list, and the selected color comes from the themeColor of the item at that
        // position.
        tabs.forEachIndexed { index, item ->
            val selected = tab.ordinal == index
            // The style is remembered per tab call site, keyed on the shadow, so it is not rebuilt
            // each recomposition.
            val tabTextStyle = androidx.compose.runtime.remember(noShadow) {
                androidx.compose.ui.text.TextStyle(shadow = noShadow)
            }
            // Test tags embed the enum name, for example "library-tab-Songs" and
            // "library-tab-label-Songs".
            Tab(
                selected = selected,
                selectedContentColor = tabs.getOrNull(index)?.themeColor() ?: MaterialTheme.colorScheme.onSurface,
                unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                onClick = { onSelect(item) },
                enabled = enabled,
                modifier = Modifier.testTag("library-tab-${item.name}"),
                text = {
                    Text(
                        text = item.labelRes.asString(),
                        style = tabTextStyle,
                        fontFamily = tabTextStyle.fontFamily,
                        fontWeight = tabTextStyle.fontWeight,
                        fontSize = tabTextStyle.fontSize,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.testTag("library-tab-label-${item.name}"),
                    )
                },
            )
        }
    }
}

/** Full-screen placeholder shown when the library has no content. */
@Composable
fun EmptyLibrary(
    onAddLocalMusic: () -> Unit,
    onAddOnlineMusic: () -> Unit,
    currentPath: String?,
    onRescan: () -> Unit,
) {
    // Centers a column with an icon, a title, a description and two add buttons, spaced by the lg,
    // xs plus 2 dp, lg and sm tokens.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.padding(24.dp),
        ) {
            // The icon is decorative, so it carries no content description.
            ResonanceSymbol(Symbol.Empty, contentDescription = null, size = 48.dp)

            ResonanceSpacer(lg)

            Text(
                text = stringResource(Res.string.library_empty_title),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )

            ResonanceSpacer(xs + 2.dp)

            Text(
                text = stringResource(Res.string.library_empty_desc),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )

            ResonanceSpacer(lg)

            // Both buttons forward straight to the given callbacks without touching any state
            // here.
            androidx.compose.material3.OutlinedButton(onClick = onAddLocalMusic) {
                Text(stringResource(Res.string.library_add_local))
            }

            ResonanceSpacer(sm)

            androidx.compose.material3.OutlinedButton(onClick = onAddOnlineMusic) {
                Text(stringResource(Res.string.library_add_online))
            }
        }
    }
}

/**
 * Dispatches on the detail subtype: playlists and smart playlists get dedicated views, and every
 * other kind falls through to a shared container.
 */
@Composable
internal fun LibraryDetailView(
    detail: LibraryDetail,
    playlists: List<Playlist>,
    tracks: List<Track>,
    folders: List<Folder>,
    playerState: PlayerState,
    onBack: () -> Unit,
    onPlayTracks: (Track, List<Track>) -> Unit,
    albums: List<AlbumEntry>,
    onPlaylistAddTrack: (String, String, (String?) -> Unit) -> Unit,
    onArtistClick: (ArtistEntry) -> Unit,
    onFolderClick: (Folder) -> Unit,
    onPlayAllTracks: ((List<Track>) -> Unit)?,
    onDeletePlaylist: (() -> Unit)?,
    onEditPlaylist: (() -> Unit)?,
    isSelectMode: Boolean,
    selectedIds: Set<String>,
    onToggleSelect: ((String) -> Unit)?,
    contentBottomPadding: Dp,
    onEmptyAction: (Boolean) -> Unit,
) {
    when (detail) {
        is LibraryDetail.PlaylistDetail -> {
            // The playlist is looked up again by id; when none matches, this branch renders
            // nothing, while the back handler can still close the detail.
            playlists.find { it.id == detail.playlistId }?.let { pl ->
                PlaylistDetailView(
                    playlist = pl,
                    tracks = tracks,
                    playerState = playerState,
                    onBack = onBack,
                    onPlayTracks = onPlayTracks,
                    onPlayAllTracks = onPlayAllTracks,
                    onDelete = onDeletePlaylist,
                    onEdit = onEditPlaylist,
                    isSelectMode = isSelectMode,
                    selectedIds = selectedIds,
                    onToggleSelect = onToggleSelect,
                    contentBottomPadding = contentBottomPadding,
                    onEmptyAction = onEmptyAction,
                )
            }
        }

        is LibraryDetail.SmartPlaylistDetail -> {
            // The smart-playlist view receives the whole track list, and a tapped track plays with
            // all library tracks as the queue; it gets none of the selection, edit or play-all
            // callbacks.
            com.velvonor.player.ui.library.SmartPlaylistDetailView(
                mode = detail.mode,
                tracks = tracks,
                playerState = playerState,
                onBack = onBack,
                onPlayTrack = { track -> onPlayTracks(track, tracks) },
            )
        }

        else -> {
            // Any other detail goes to the container, with the play-all callback passed as
            // playAllOverride.
            LibraryDetailContainer(
                detail = detail,
                tracks = tracks,
                playlists = playlists,
                folders = folders,
                playerState = playerState,
                onBack = onBack,
                onPlayTracks = onPlayTracks,
                playAllOverride = onPlayAllTracks,
                albums = albums,
                onPlaylistAddTrack = onPlaylistAddTrack,
                onArtistClick = onArtistClick,
                onFolderClick = onFolderClick,
            )
        }
    }
}
