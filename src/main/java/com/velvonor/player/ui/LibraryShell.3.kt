/*
 * Picks one of three shell layouts from the window class and places the caller's content in a
 * weighted box so it takes the space left by the navigation and the mini player. Compact stacks
 * content above a dock, Medium sets a side rail beside content, and Expanded sets a desktop
 * sidebar beside content. In every branch the mini player is left out while the destination is
 * Tutorial and a non-null tutorial controller is in quick mode. The caller owns miniPlayerExpanded
 * and detailState, and the callbacks built here write into them.
 */
package com.velvonor.player.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.motionDuration
import com.velvonor.player.design.resonanceGlass
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.ThemeMode

// Lays out the library shell for the current window class: the main content,
// the bottom navigation dock, the side rail or the desktop sidebar, and the
// mini player.
@Composable
internal fun LibraryShellLayout(
    windowClass: WindowClass,
    destination: LibraryDestination,
    tutorialController: TutorialController?,
    content: @Composable (Boolean) -> Unit,
    state: PlayerState,
    onDestinationSelected: (LibraryDestination) -> Unit,
    onPlayPause: () -> Unit,
    onSkipNext: () -> Unit,
    onSkipPrevious: () -> Unit,
    miniPlayerExpanded: MutableState<Boolean>,
    expanded: Boolean,
    onShowQueue: () -> Unit,
    onShowLyrics: () -> Unit,
    onSeek: (Float) -> Unit,
    onVolume: (Float) -> Unit,
    themeMode: ThemeMode,
    onThemeChange: (ThemeMode) -> Unit,
    recentItems: List<Playlist>,
    onSearchSelect: (String) -> Unit,
    onToggleSidebar: () -> Unit,
    detailState: MutableState<LibraryDetail?>,
) {
    when (windowClass) {
        WindowClass.Compact -> {
            // The dock is hidden while the on-screen keyboard is showing.
            val imeVisible = WindowInsets.ime.asPaddingValues().calculateBottomPadding() > 0.dp
            Column(modifier = Modifier.fillMaxSize()) {
                // Weight 1f gives the content all the height the dock does not use, so the dock
                // keeps its measured height at the bottom.
                Box(modifier = Modifier.weight(1f)) {
                    // Compact always passes true to content, while Medium passes its expanded flag
                    // and Expanded passes false.
                    content(true)
                }
                // For example, on Tutorial with a controller whose quickMode is true, the whole
                // dock is hidden. On Tutorial with a null controller, the dock is still shown.
                if (!imeVisible && (destination != LibraryDestination.Tutorial || tutorialController == null ||
                            !tutorialController.quickMode)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                            .testTag("app-dock"),
                    ) {
                        // Only the mini player and its 8dp spacer depend on a current track; the
                        // bottom navigation bar shows whenever the dock does.
                        if (state.currentTrack != null) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .resonanceGlass(shape = RoundedCornerShape(30.dp), elevation = 3.dp),
                            ) {
                                // Keying remember on the state holder reuses one lambda across
                                // recompositions and rebuilds it only when a different holder is
                                // passed in. The lambda only ever sets the flag to true.
                                val onExpand = remember(miniPlayerExpanded) {
                                    { setMiniPlayerExpanded(miniPlayerExpanded, true) }
                                }
                                MiniPlayer(state, onPlayPause, onSkipNext, onSkipPrevious, onExpand, true, true, onShowQueue, onShowLyrics, onSeek, onVolume)
                            }
                            Spacer(modifier = Modifier.height(8.dp))
                        }
                        // The bar gets the current destination to mark, and it reports taps
                        // through onDestinationSelected.
                        BottomNavigationBar(destination, onDestinationSelected)
                    }
                }
            }
        }

        WindowClass.Medium -> {
            Row(modifier = Modifier.fillMaxSize()) {
                // The rail gets the same expanded flag that is passed to the content below.
                SideNavigationRail(destination, onDestinationSelected, expanded)
                Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    Box(modifier = Modifier.weight(1f)) {
                        content(expanded)
                    }
                    // Medium uses the same track and tutorial test as Compact but has no keyboard
                    // check, and it fades rather than removing the player at once. Both fades use
                    // motionDuration(180).
                    AnimatedVisibility(
                        visible = state.currentTrack != null && (destination != LibraryDestination.Tutorial ||
                                tutorialController == null || !tutorialController.quickMode),
                        enter = fadeIn(tween(motionDuration(180))),
                        exit = fadeOut(tween(motionDuration(180))),
                    ) {
                        // This branch passes miniPlayerExpanded and the expanded flag on without
                        // the glass box used in Compact.
                        miniPlayerOpensSheet(
                            state, onPlayPause, onSkipNext, onSkipPrevious, miniPlayerExpanded, expanded,
                            onShowQueue, onShowLyrics, onSeek, onVolume
                        )
                    }
                }
            }
        }

        WindowClass.Expanded -> {
            Row(modifier = Modifier.fillMaxSize()) {
                // The remembered lambda is rebuilt only when either callback changes, and it
                // forwards the chosen id together with detailState to selectPlaylistDetail.
                val onSidebarSearchSelect = remember(onSearchSelect, onDestinationSelected) {
                    { id: String -> selectPlaylistDetail(onSearchSelect, onDestinationSelected, detailState, id) }
                }
                // Dismissing from the sidebar routes through selectFavoritesDetail, which receives
                // the same shared detailState.
                val onDismiss = remember(onDestinationSelected) {
                    { selectFavoritesDetail(onDestinationSelected, detailState) }
                }
                DesktopSidebar(
                    destination, onDestinationSelected, themeMode, onThemeChange, recentItems,
                    onSidebarSearchSelect, onDismiss, onToggleSidebar
                )
                Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    Box(modifier = Modifier.weight(1f)) {
                        content(false)
                    }
                    AnimatedVisibility(
                        visible = state.currentTrack != null && (destination != LibraryDestination.Tutorial ||
                                tutorialController == null || !tutorialController.quickMode),
                        enter = fadeIn(tween(motionDuration(180))),
                        exit = fadeOut(tween(motionDuration(180))),
                    ) {
                        // Unlike the Medium branch, this call gets no expanded flag.
                        compactMiniPlayerOpensSheet(
                            state, onPlayPause, onSkipNext, onSkipPrevious, miniPlayerExpanded,
                            onShowQueue, onShowLyrics, onSeek, onVolume
                        )
                    }
                }
            }
        }
    }
}

/**
 * Writing the MutableState recomposes every composable that reads miniPlayerExpanded, including
 * ones outside this layout.
 */
private fun setMiniPlayerExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
