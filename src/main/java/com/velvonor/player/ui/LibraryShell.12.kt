/*
 * Picks one composable screen for the current LibraryDestination and wires that screen's callbacks
 * back to the handlers the caller passes in. Navigation here only calls onNavigate with a fixed
 * destination, so the back actions form a tree with Library and Profile as its hubs. Two actions
 * write into caller-owned MutableState holders instead of acting directly: duplicate clean-up
 * fills batchDeleteTracks and the taste radar fills shareCardState. The tag-clean action changes
 * tracks through the controller in a coroutine, and a private helper empties the pending clean-up
 * list before handing it on.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.DeepSeekTestResult
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.ThemeMode
import com.velvonor.player.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Routes each library destination to its screen.
@Composable
internal fun destinationContent(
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
    config: DeepSeekConfig,
    onConfigChange: (DeepSeekConfig) -> Unit,
    testDeepSeek: suspend (DeepSeekConfig) -> DeepSeekTestResult,
    appVersion: String?,
    onSearch: (String) -> Unit,
    batchDeleteTracks: MutableState<List<Track>>,
    shareCardState: MutableState<ShareCardContent?>,
) {
    // Only one branch's screen is in composition at a time, so switching destination drops the
    // previous screen and any state it remembered.
    when (destination) {
        // Discover's click callback may pass a null list, so the fallback gives playback a queue
        // in every case: a tap that passes null queues the whole tracks list.
        LibraryDestination.Discover -> DiscoverScreen(
            tracks,
            playlists,
            playerState,
            { track, list -> onTrackClick(track, list ?: tracks) },
            userPlaylists,
            onPlaylistMembershipChange,
            onToggleFavorite,
            onEditTrack,
            showTabs,
            onTracksAdded,
            onBatchDelete,
            onAddTracksToPlaylist,
            onCreatePlaylist,
            onTrackShare
        )
        // LibraryScreen takes its arguments by position, so this order must match its parameter
        // list. Two Discover actions sit next to each other: a lambda that navigates to Discover,
        // then the caller's onOpenDiscover.
        LibraryDestination.Library -> LibraryScreen(
            playlists,
            tracks,
            playerState,
            onTrackClick,
            onExitPreview,
            onPlayList,
            searchQuery,
            detail,
            onDetailBack,
            userPlaylists,
            onPlaylistOpen,
            onPlaylistMembershipChange,
            onRenamePlaylist,
            onDeletePlaylist,
            onToggleFavorite,
            onEditTrack,
            onCreatePlaylist,
            onImport,
            { onNavigate(LibraryDestination.Discover) },
            onOpenDiscover,
            showHints,
            showTabs,
            onTracksAdded,
            onBatchDelete,
            onAddTracksToPlaylist,
            subtitle,
            canDownload,
            onTrackShare
        )
        // These screens take only the layout flag and a back action, which returns to Library.
        LibraryDestination.Assistant -> AssistantScreen(showTabs, { onNavigate(LibraryDestination.Library) })
        LibraryDestination.Tasks -> MusicTasksScreen(showTabs, { onNavigate(LibraryDestination.Library) })
        LibraryDestination.Recommendations -> RecommendationsScreen(showTabs, { onNavigate(LibraryDestination.Library) })
        // History goes back to Recommendations, one level up, rather than to Library.
        LibraryDestination.RecommendationHistory -> RecommendationHistoryScreen(showTabs, { onNavigate(LibraryDestination.Recommendations) })
        // The trailing lambda is the screen's only argument, its back action.
        LibraryDestination.Playing -> PlayingPlaceholderScreen { onNavigate(LibraryDestination.Library) }
        // Every Profile action only navigates. Import, PlaylistArchive, Storage, Sources,
        // SmartManager, TasteRadar, Settings and About return here, but Tasks opened from Profile
        // goes back to Library.
        LibraryDestination.Profile -> ProfileScreen(
            wide = showTabs,
            onOpenImport = { onNavigate(LibraryDestination.Import) },
            onOpenPlaylistArchive = { onNavigate(LibraryDestination.PlaylistArchive) },
            onOpenSettings = { onNavigate(LibraryDestination.Settings) },
            onOpenAbout = { onNavigate(LibraryDestination.About) },
            onOpenSources = { onNavigate(LibraryDestination.Sources) },
            onOpenStorage = { onNavigate(LibraryDestination.Storage) },
            onOpenSmartManager = { onNavigate(LibraryDestination.SmartManager) },
            onOpenTasteRadar = { onNavigate(LibraryDestination.TasteRadar) },
            onOpenTasks = { onNavigate(LibraryDestination.Tasks) },
        )
        // The plain import passes false to onImport and the import that converts formats passes
        // true.
        LibraryDestination.Import -> ImportScreen(
            wide = showTabs,
            onOpenProfile = { onNavigate(LibraryDestination.Profile) },
            onImport = { onImport(false) },
            onImportAndConvert = { onImport(true) },
            source = subtitle,
            dryRun = canDownload
        )
        // The archive uses SyncScreen, with export and import wired to the caller's sync handlers.
        // It receives the same source and dryRun values as the Import branch.
        LibraryDestination.PlaylistArchive -> SyncScreen(
            wide = showTabs,
            onOpenProfile = { onNavigate(LibraryDestination.Profile) },
            onExport = onExportSync,
            onImport = onImportSync,
            source = subtitle,
            dryRun = canDownload
        )
        // Storage and Sources both go back to Profile.
        LibraryDestination.Storage -> MusicStorageScreen(showTabs, { onNavigate(LibraryDestination.Profile) })
        LibraryDestination.Sources -> MusicSourcesScreen(showTabs, { onNavigate(LibraryDestination.Profile) })
        // Tag cleaning replaces only title, artist and album on the copies and keeps every other
        // field. Duplicate cleaning deletes nothing here: it stores the list, deduplicated by id,
        // in batchDeleteTracks, so [a, a, b] becomes [a, b].
        LibraryDestination.SmartManager -> SmartManagerScreen(
            tracks = tracks,
            onBack = { onNavigate(LibraryDestination.Profile) },
            onApplyTagClean = { drafts ->
                val updated = drafts.mapNotNull { draft ->
                    tracks.firstOrNull { it.id == draft.trackId }?.copy(
                        title = draft.suggestedTitle,
                        artist = draft.suggestedArtist,
                        album = draft.suggestedAlbum
                    )
                }
                if (updated.isNotEmpty()) {
                    // The update runs in the given scope, not during composition. It only starts
                    // when at least one draft matched a track. Drafts whose trackId is not in
                    // tracks are dropped, and with duplicate ids only the first matching track is
                    // copied. The library then reloads, so the next audit reads the fixed tags.
                    scope.launch { controller?.services?.updateTracks(updated); controller?.onReload() }
                }
            },
            onCleanDuplicates = { tracksToClean ->
                batchDeleteTracks.value = tracksToClean.distinctBy { it.id }
            },
            compact = showTabs
        )
        // A persona chosen on the radar is wrapped in a PersonaCard and written to shareCardState,
        // which the caller owns.
        LibraryDestination.TasteRadar -> TasteRadarScreen(
            tracks = tracks,
            onBack = { onNavigate(LibraryDestination.Profile) },
            onOpenShareCard = { persona -> shareCardState.value = ShareCardContent.PersonaCard(persona) },
            compact = showTabs
        )
        // Settings takes positional arguments up to onSearch and named ones after that. Its back
        // action returns to Profile, and its library-location action opens Import.
        LibraryDestination.Settings -> {
            SettingsScreen(
                showTabs,
                { onNavigate(LibraryDestination.Profile) },
                libraryLocation,
                { onNavigate(LibraryDestination.Import) },
                themeMode,
                onThemeChange,
                config,
                onConfigChange,
                testDeepSeek,
                appVersion,
                onSearch,
                onOpenTutorial = { onNavigate(LibraryDestination.Tutorial) },
                onOpenAudioHelp = { onNavigate(LibraryDestination.AudioHelp) },
            )
        }
        // AudioHelp is opened from Settings and goes back to it.
        LibraryDestination.AudioHelp -> AudioBalanceHelpScreen(showTabs, { onNavigate(LibraryDestination.Settings) })
        // About's home action goes to Profile, not Library.
        LibraryDestination.About -> AboutScreen(
            wide = showTabs,
            onOpenHome = { onNavigate(LibraryDestination.Profile) }
        )
        // Tutorial is also opened from Settings and goes back to it.
        LibraryDestination.Tutorial -> TutorialScreen(showTabs, { onNavigate(LibraryDestination.Settings) })
    }
}

// Clears the tracks waiting for clean-up and passes them on.
private fun takeCleanTracks(onClean: (List<Track>) -> Unit, cleanTracksState: MutableState<List<Track>>) {
    // The pending list is read before the state is cleared, so onClean still gets the full list.
    val pending = cleanTracksState.value
    // The state is cleared before the callback runs. A second call then delivers an empty list
    // instead of the same tracks twice, and any read of the state inside onClean already sees it
    // empty.
    cleanTracksState.value = emptyList()
    // With nothing pending, onClean still runs and receives an empty list.
    onClean(pending)
}
