/*
 * Renders the empty-library screen, using the surrounding constraints box to read the available
 * height and adapt to it. A font scale above 1.2 switches to a large-text mode that shrinks the
 * artwork and drops the button icons, and a height under 440dp hides the artwork stack entirely.
 * The search button sets the controller's online-search flag before it calls its callback, while
 * import and discover pass their callbacks straight through. An optional debug string appears as a
 * banner above everything else.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.MusicStageBackdrop
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.galleryShadow
import com.velvonor.player.design.musicSleevePerspective

// Body shown when the library is empty: a backdrop, a stack of album artwork,
// headings, a search and import row, and a text action.

@Composable
internal fun BoxWithConstraintsScope.EmptyLibraryContent(
    onDiscover: () -> Unit,
    onImport: () -> Unit,
    onSearch: () -> Unit,
    music: MusicFeatureController?,
    debug: String?
) {
    MusicStageBackdrop(7, false, Modifier.matchParentSize())
    val scale = LocalDensity.current.fontScale
    // For example, a system font scale of 1.3 gives large-text mode, and the default of 1.0 does
    // not.
    val largeText = scale > 1.2f
    // maxHeight comes from the BoxWithConstraintsScope receiver, so it is the height offered to
    // this composable, not the screen height.
    val tightHeight = maxHeight < 440.dp
    // Large text takes priority over height: at scale 1.3 with 700dp available the art stays
    // 120dp, and only normal text with at least 600dp gets 208dp.
    val art = when {
        largeText -> 120.dp
        maxHeight >= 600.dp -> 208.dp
        else -> 120.dp
    }
    // The width is capped at 520dp on wide screens. The scroll keeps content reachable when large
    // text or a short screen makes it overflow, and Center arrangement applies when it fits.
    Column(
        Modifier
            .widthIn(max = 520.dp)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 20.dp),
        Arrangement.Center,
        Alignment.CenterHorizontally
    ) {
        // The banner is drawn only for a non-null debug value and pushes the rest of the content
        // down by its height plus 16dp.
        if (debug != null) {
            Surface(shape = RoundedCornerShape(12.dp), color = ResonanceColors.primarySoft) {
                Text(
                    debug,
                    Modifier.padding(12.dp),
                    color = ResonanceColors.primary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Spacer(Modifier.height(16.dp))
        }
        // Below 440dp both the artwork stack and its trailing spacer are skipped, saving vertical
        // space.
        if (!tightHeight) {
            // The 12dp inner padding leaves each sleeve 96dp inside a 120dp box, or 184dp inside a
            // 208dp one.
            Box(Modifier.size(art).padding(12.dp), contentAlignment = Alignment.Center) {
                // graphicsLayer rotates and shifts only at draw time, so the fanned sleeves
                // overlap without changing the box's layout size. Sleeves drawn earlier sit behind
                // later ones.
                AlbumArtwork(2, Modifier.fillMaxSize().graphicsLayer { rotationZ = -12f; translationX = -16.dp.toPx() }, 10.dp)
                AlbumArtwork(1, Modifier.fillMaxSize().graphicsLayer { rotationZ = 10f; translationX = 14.dp.toPx() }, 10.dp)
                // This sleeve is drawn last, so it is the front one and the only one with a shadow
                // and perspective.
                AlbumArtwork(7, Modifier.fillMaxSize().galleryShadow(RoundedCornerShape(10.dp), 16.dp).musicSleevePerspective(), 10.dp)
            }
            Spacer(Modifier.height(28.dp))
        }
        Text(
            "你的音乐，从这里开始",
            color = ResonanceColors.textPrimary,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "搜一首想听的歌，或导入本机收藏。",
            color = ResonanceColors.muted,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The flag is set before onSearch runs, so the handler already sees online search
            // enabled. With a null controller, only the callback runs.
            Button({ music?.searchOnline = true; onSearch() }, Modifier.weight(1f).heightIn(min = 48.dp), shape = RoundedCornerShape(16.dp)) {
                // The icons are dropped in large-text mode to leave room for the single-line label
                // in a half-width button.
                if (!largeText) {
                    Icon(Icons.Default.Search, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                }
                Text("搜索歌曲", maxLines = 1)
            }
            // Each button has weight 1f, so the two split the row evenly, and each keeps at least
            // a 48dp touch height.
            OutlinedButton(onImport, Modifier.weight(1f).heightIn(min = 48.dp), shape = RoundedCornerShape(16.dp)) {
                if (!largeText) {
                    Icon(Icons.Default.FolderOpen, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                }
                Text("导入音乐", maxLines = 1)
            }
        }
        Spacer(Modifier.height(8.dp))
        TextButton(onDiscover, Modifier.heightIn(min = 48.dp)) { Text("扫描本机音乐") }
    }
}
