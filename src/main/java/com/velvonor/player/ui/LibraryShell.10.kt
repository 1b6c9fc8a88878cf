/*
 * Shows the library area's current destination in a full-size box, with a horizontal swipe over
 * the main tabs and an animated page transition whose direction comes from comparing the old and
 * new routes. The transition draws each page through destinationContentTabs and forwards nearly
 * every data value and callback unchanged. That call also receives the page being drawn as
 * activeDestination, next to the current destination. Two pieces of state created here, a pending
 * batch-delete list and an optional share card, are handed to the page content, which fills them.
 * While either is set, the matching dialog is composed after the transition, so it draws on top of
 * it.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.DeepSeekTestResult
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.ThemeMode
import com.velvonor.player.model.Track

/**
 * Callers that omit the optional callbacks get no-ops. The default test callback builds a result
 * with false and calls nothing else.
 */
@Composable
internal fun DestinationContent(
    destination: LibraryDestination,
    onNavigate: (LibraryDestination) -> Unit,
    playlists: List<Playlist>,
    tracks: List<Track>,
    playerState: PlayerState,
    onTrackClick: (Track, List<Track>) -> Unit,
    onExitPreview: () -> Unit = {},
    onPlayList: ((List<Track>) -> Unit)? = null,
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
    libraryLocation: String,
    onCreatePlaylist: () -> Unit,
    onImport: (Boolean) -> Unit,
    onExportSync: () -> Unit,
    onImportSync: () -> Unit,
    onOpenDiscover: () -> Unit,
    showHints: Boolean,
    showTabs: Boolean,
    themeMode: ThemeMode = ThemeMode.Dark,
    onThemeChange: (ThemeMode) -> Unit = {},
    deepSeekConfig: DeepSeekConfig = DeepSeekConfig(),
    onDeepSeekChange: (DeepSeekConfig) -> Unit = {},
    testDeepSeek: suspend (DeepSeekConfig) -> DeepSeekTestResult = { _ ->
        DeepSeekTestResult(false, "")
    },
    appVersion: String? = null,
    onSearch: (String) -> Unit = {},
    // 曲目追加到播放队列回调
    onTracksAdded: (List<Track>) -> Unit = {},
    // 批量删除回调
    onBatchDelete: (List<Track>) -> Unit = {},
    // 批量加入歌单回调
    onAddTracksToPlaylist: (List<Track>, String) -> Unit = { _, _ -> },
    subtitle: String,
    canDownload: Boolean,
    onTrackShare: (Track) -> Unit = {}
) {
    val reducedMotion = LocalReducedMotion.current
    // The holder is passed to the page content so that rememberSaveable state can be kept for
    // pages that are not currently composed. Remembering it here keeps the same holder across
    // recompositions of this function.
    val saveableStateHolder = rememberSaveableStateHolder()
    // 功能控制器（可能为空）
    val features = LocalMusicFeatures.current
    // 开启即时导航或处于键盘输入模式时为真，交给页面转场使用。
    val keyboardInputMode = features?.instantNavigation == true ||
        LocalInputModeManager.current.inputMode == InputMode.Keyboard
    // 传给各页面内容使用的协程作用域
    val scope = rememberCoroutineScope()
    // 分享卡片对话框状态，非空时渲染 ShareCardDialog
    val shareCardState = remember { mutableStateOf<ShareCardContent?>(null) }
    // 待确认批量删除的曲目，非空时弹出确认对话框
    val batchDeleteTracks = remember { mutableStateOf<List<Track>>(emptyList()) }

    // The transition and the two dialogs are siblings in this Box, and later children draw over
    // earlier ones.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // This base modifier is extended below with the swipe gesture, so clipping and the test
        // tag apply to the whole transition area.
        val swipeModifier = Modifier
            .fillMaxSize()
            // 裁剪到自身边界，避免内容绘制到区域之外。
            .clipToBounds()
            .testTag("main-page-swipe")
        // 当前主标签页码与页数，用于横向滑动切换主标签。
        val swipeCurrentPage = mainTabIndexOf(destination)
        // There is one swipe page per entry in destinationItems, and swipe page i maps back to
        // destinationItems[i].
        val swipePageCount = destinationItems.size
        // 仅当目标是主标签页且没有进行中的新手引导时启用滑动。
        val swipeGestureActive = destinationItems.any { it.destination == destination } &&
            LocalTutorial.current?.step == null
        // The lambda is remembered per onNavigate, so it keeps the same identity across
        // recompositions. targetPage indexes destinationItems directly and must lie in 0 until
        // swipePageCount.
        val commitSwipePage = remember(onNavigate) {
            { targetPage: Int ->
                onNavigate(destinationItems[targetPage].destination)
            }
        }
        // The gesture is installed on the modifier handed to the transition, so swiping works over
        // whichever page is currently being drawn.
        val contentModifier = swipeModifier.horizontalPageSwipe(
            index = swipeCurrentPage,
            count = swipePageCount,
            enabled = swipeGestureActive,
            onSelect = commitSwipePage
        )
        // 转场方向：资料子页回到资料页为 -1，资料页进入子页为 1；
        // 同一主标签内比较子页序号，否则比较主标签序号。
        val routeOrder: (LibraryDestination, LibraryDestination) -> Int = remember {
            { from, to ->
                val returnsToProfileRoot = from in profileSubPages && to == LibraryDestination.Profile
                // profileSubPages is a set of destinations treated as children of Profile, which
                // the direction checks below rely on.
                val opensFromProfileRoot = from == LibraryDestination.Profile && to in profileSubPages
                // Branch order matters. The two profile-root checks come first, so Profile and its
                // sub-pages always move back or forward regardless of their tab or sub-page
                // indices.
                when {
                    // For example, going from any profile sub-page back to Profile gives -1.
                    returnsToProfileRoot -> -1
                    opensFromProfileRoot -> 1
                    // This branch is for two routes under the same main tab, where sub-page order
                    // decides the direction.
                    mainTabIndexOf(from) == mainTabIndexOf(to) -> {
                        // If the sub-page index goes from 1 to 2, the result is 1. Equal indices
                        // also give 1 because the comparison is >=, and going from 2 to 1 gives
                        // -1.
                        if (subPageIndexOf(to) >= subPageIndexOf(from)) 1 else -1
                    }
                    // Between different tabs, moving from tab index 0 to 3 gives 1, while moving
                    // from 3 to 0 falls to the else branch and gives -1.
                    mainTabIndexOf(to) >= mainTabIndexOf(from) -> 1
                    else -> -1
                }
            }
        }
        // When instant is true, keyboardInputMode is passed through as the transition's instant
        // flag. routeOrder is called with the previous and new destination to pick the slide
        // direction.
        ContinuousPageTransition(
            targetState = destination,
            content = { page ->
                destinationContentTabs(
                    holder = saveableStateHolder,
                    destination = destination,
                    showTabs = showTabs,
                    onNavigate = onNavigate,
                    tracks = tracks,
                    scope = scope,
                    controller = features,
                    playlists = playlists,
                    playerState = playerState,
                    onTrackClick = onTrackClick,
                    onExitPreview = onExitPreview,
                    onPlayList = onPlayList,
                    searchQuery = searchQuery,
                    detail = detail,
                    onDetailBack = onDetailBack,
                    userPlaylists = userPlaylists,
                    onPlaylistOpen = onPlaylistOpen,
                    onPlaylistMembershipChange = onPlaylistMembershipChange,
                    onRenamePlaylist = onRenamePlaylist,
                    onDeletePlaylist = onDeletePlaylist,
                    onToggleFavorite = onToggleFavorite,
                    onEditTrack = onEditTrack,
                    onCreatePlaylist = onCreatePlaylist,
                    onImport = onImport,
                    onOpenDiscover = onOpenDiscover,
                    showHints = showHints,
                    onTracksAdded = onTracksAdded,
                    onBatchDelete = onBatchDelete,
                    onAddTracksToPlaylist = onAddTracksToPlaylist,
                    subtitle = subtitle,
                    canDownload = canDownload,
                    onTrackShare = onTrackShare,
                    onExportSync = onExportSync,
                    onImportSync = onImportSync,
                    libraryLocation = libraryLocation,
                    themeMode = themeMode,
                    onThemeChange = onThemeChange,
                    deepSeekConfig = deepSeekConfig,
                    onDeepSeekChange = onDeepSeekChange,
                    testDeepSeek = testDeepSeek,
                    appVersion = appVersion,
                    onSearch = onSearch,
                    batchDeleteTracks = batchDeleteTracks,
                    shareCardState = shareCardState,
                    activeDestination = page
                )
            },
            modifier = contentModifier,
            instant = keyboardInputMode,
            direction = routeOrder
        )
        // The dialog shows only while the pending list is non-empty, so resetting it to an empty
        // list is what hides it. The list is filled through batchDeleteTracks by the page content.
        batchDeleteTracks.value.takeIf { it.isNotEmpty() }?.let { batchTracks ->
            val dismissBatchDelete = remember {
                { batchDeleteTracks.value = emptyList() }
            }
            // This lambda reads batchDeleteTracks.value when it is called rather than using the
            // captured batchTracks. onConfirm runs it before dismissing; in the reverse order,
            // onBatchDelete would receive an empty list.
            val confirmBatchDelete = remember(onBatchDelete) {
                { onBatchDelete(batchDeleteTracks.value) }
            }
            // With three tracks pending, count is 3 and the same three tracks are passed in. These
            // remembers exist only while the list is non-empty, so they are rebuilt each time the
            // dialog reopens.
            BatchDeleteTracksDialog(
                count = batchTracks.size,
                onDismiss = dismissBatchDelete,
                onConfirm = { confirmBatchDelete(); dismissBatchDelete() },
                tracks = batchTracks
            )
        }
        // 分享卡片对话框：state 非空时渲染，关闭即置空
        shareCardState.value?.let { card ->
            val dismissCard = remember { { shareCardState.value = null } }
            // Dismissing sets the state to null, which removes this branch and the dialog from
            // composition on the next recomposition.
            ShareCardDialog(
                content = card,
                onDismiss = dismissCard
            )
        }
    }
}
