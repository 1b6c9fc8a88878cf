/*
 * Fills the screen with a centered box and forwards the callbacks, the nearest LocalMusicFeatures
 * value and the nullable string to EmptyLibraryContent.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Empty-state screen of the library, centered in a box that exposes the available constraints.
@Composable
fun EmptyLibrary(
    onCreatePlaylist: () -> Unit,
    onImport: () -> Unit,
    s: String?,
    onSearch: () -> Unit,
) {
    val controller = LocalMusicFeatures.current
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The create-playlist callback fills the onDiscover slot, and s goes in as debug
        // unchanged, null included.
        EmptyLibraryContent(
            onDiscover = onCreatePlaylist,
            onImport = onImport,
            onSearch = onSearch,
            music = controller,
            debug = s,
        )
    }
}
