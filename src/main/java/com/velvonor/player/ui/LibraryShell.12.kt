package com.velvonor.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.ThemeMode
import com.velvonor.player.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Routes each library destination to its screen.
@Composable
private fun destinationContent(
    destination: LibraryDestination,
    wide: Boolean,
    onNavigate: (LibraryDestination) -> Unit,
    tracks: List<Track>,
    scope: CoroutineScope,
    controller: MusicFeatureController,
    libraryTracks: List<Track>,
    state: PlayerState,
    onDiscoverSelect: (DiscoverKind, String) -> Unit,
    onListenNow: () -> Unit,
    onLibrarySelect: (LibraryKind) -> Unit,
    query: String,
    detail: LibraryDetail,
    onDetailBack: () -> Unit,
    recommendations: List<RecommendedTrack>,
    onRecommendationOpen: (RecommendedTrack) -> Unit,
    onTrackMenu: (Track, TrackActionContext, Rect?) -> Unit,
    onQueueMove: (Int, Int) -> Unit,
    onPlaylistOpen: (Long) -> Unit,
    onAlbumOpen: (String) -> Unit,
    onArtistOpen: (String) -> Unit,
    onDiscoverRefresh: () -> Unit,
    onImportingChange: (Boolean) -> Unit,
    onSearchClose: () -> Unit,
    loading: Boolean,
    onTrackPlay: (Track) -> Unit,
    onTrackLike: (Track) -> Unit,
    onPlaylistRename: (Long, String) -> Unit,
    importSource: String,
    dryRun: Boolean,
    onTaskRun: (MusicFeatureUi) -> Unit,
    onSyncStart: () -> Unit,
    onSyncCancel: () -> Unit,
    themeName: String,
    themeMode: ThemeMode,
    onThemeChange: (ThemeMode) -> Unit,
    config: DeepSeekConfig,
    onConfigChange: (DeepSeekConfig) -> Unit,
    onSettingChange: (String, Boolean) -> Unit,
    endpointLabel: String,
    onVersionCheck: (Boolean) -> Unit,
    cleanTracksState: MutableState<List<Track>>,
    shareCardState: MutableState<ShareCardContent?>
) {
    // Every back or open lambda leads to a fixed parent destination, so the navigation tree is
    // decided here, not inside the screens.
    when (destination) {
        LibraryDestination.Discover -> DiscoverScreen(
            tracks,
            libraryTracks,
            state,
            onDiscoverSelect,
            recommendations,
            onTrackMenu,
            onAlbumOpen,
            onArtistOpen,
            wide,
            onTrackPlay,
            onTrackLike,
            onPlaylistRename,
            onDiscoverRefresh,
            onTaskRun
        )
        // Library gets its own callback that jumps to Discover, while Discover itself receives no
        // navigation callback.
        LibraryDestination.Library -> LibraryScreen(
            libraryTracks,
            tracks,
            state,
            onDiscoverSelect,
            onListenNow,
            onLibrarySelect,
            query,
            detail,
            onDetailBack,
            recommendations,
            onRecommendationOpen,
            onTrackMenu,
            onQueueMove,
            onPlaylistOpen,
            onAlbumOpen,
            onArtistOpen,
            onDiscoverRefresh,
            onImportingChange,
            { onNavigate(LibraryDestination.Discover) },
            onSearchClose,
            loading,
            wide,
            onTrackPlay,
            onTrackLike,
            onPlaylistRename,
            importSource,
            dryRun,
            onTaskRun
        )
        LibraryDestination.Assistant -> AssistantScreen(wide, { onNavigate(LibraryDestination.Library) })
        LibraryDestination.Tasks -> MusicTasksScreen(wide, { onNavigate(LibraryDestination.Library) })
        LibraryDestination.Recommendations -> RecommendationsScreen(wide, { onNavigate(LibraryDestination.Library) })
        // Back from history returns to Recommendations, not Library, because history is opened
        // from there.
        LibraryDestination.RecommendationHistory -> RecommendationHistoryScreen(wide, { onNavigate(LibraryDestination.Recommendations) })
        LibraryDestination.Playing -> PlayingPlaceholderScreen { onNavigate(LibraryDestination.Library) }
        LibraryDestination.Profile -> ProfileScreen(
            wide = wide,
            onOpenImport = { onNavigate(LibraryDestination.Import) },
            onOpenPlaylistArchive = { onNavigate(LibraryDestination.PlaylistArchive) },
            onOpenSettings = { onNavigate(LibraryDestination.Settings) },
            onOpenAbout = { onNavigate(LibraryDestination.About) }
        )
        // Starting an import sets the importing flag to true, and uninstalling sets it back to
        // false.
        LibraryDestination.Import -> ImportScreen(
            wide = wide,
            onOpenProfile = { onNavigate(LibraryDestination.Profile) },
            onUninstall = { onImportingChange(false) },
            onImportStart = { onImportingChange(true) },
            source = importSource,
            dryRun = dryRun
        )
        LibraryDestination.PlaylistArchive -> SyncScreen(
            wide = wide,
            onOpenProfile = { onNavigate(LibraryDestination.Profile) },
            onSyncStart = onSyncStart,
            onSyncCancel = onSyncCancel,
            source = importSource,
            dryRun = dryRun
        )
        LibraryDestination.Storage -> MusicStorageScreen(wide, { onNavigate(LibraryDestination.Profile) })
        LibraryDestination.Sources -> MusicSourcesScreen(wide, { onNavigate(LibraryDestination.Profile) })
        LibraryDestination.SmartManager -> SmartManagerScreen(
            tracks = tracks,
            onBack = { onNavigate(LibraryDestination.Profile) },
            onShowDrafts = { drafts ->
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
                    // copied.
                    scope.launch { controller.updateTracks(updated) }
                }
            },
            onCleanTracks = { tracksToClean ->
                cleanTracksState.value = tracksToClean.distinctBy { it.id }
            },
            wide = wide
        )
        LibraryDestination.TasteRadar -> TasteRadarScreen(
            tracks = tracks,
            onBack = { onNavigate(LibraryDestination.Profile) },
            onShare = { persona -> shareCardState.value = ShareCardContent.PersonaCard(persona) },
            wide = wide
        )
        LibraryDestination.Settings -> {
            SettingsScreen(
                wide,
                { onNavigate(LibraryDestination.Profile) },
                themeName,
                { onNavigate(LibraryDestination.Import) },
                themeMode,
                onThemeChange,
                config,
                onConfigChange,
                onSettingChange,
                endpointLabel,
                onVersionCheck
            )
        }
        // Audio help and the tutorial are reached from Settings, so back returns there.
        LibraryDestination.AudioHelp -> AudioBalanceHelpScreen(wide, { onNavigate(LibraryDestination.Settings) })
        LibraryDestination.About -> AboutScreen(
            wide = wide,
            onOpenHome = { onNavigate(LibraryDestination.Profile) }
        )
        LibraryDestination.Tutorial -> TutorialScreen(wide, { onNavigate(LibraryDestination.Settings) })
    }
}

// Clears the tracks waiting for clean-up and passes them on.
private fun takeCleanTracks(onClean: (List<Track>) -> Unit, cleanTracksState: MutableState<List<Track>>) {
    // The list is read before the state is cleared, so onClean still gets every pending track. It
    // is called even when the list is empty.
    val pending = cleanTracksState.value
    // Clearing comes before onClean runs. If onClean stores a new list in the state, that list
    // survives. If onClean throws, the pending tracks are already gone from the state.
    cleanTracksState.value = emptyList()
    onClean(pending)
}
