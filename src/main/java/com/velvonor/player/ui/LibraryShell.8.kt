/*
 * Draws the library's navigation chrome in Compose: a fixed-width sidebar for wide layouts, a
 * sideways-scrolling tab rail and a brand mark. Both navigation surfaces iterate the shared
 * destinationItems list and map the current destination through tabDestinationOf before comparing,
 * so they highlight entries by the same rule. Nothing here holds state of its own. Every click is
 * forwarded to a caller lambda, and selection, playlists and theme are read from parameters or
 * ResonanceColors on each recomposition.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.ThemeMode

// Sidebar for wide layouts: brand header, navigation entries, playlists, scan and theme buttons.
@Composable
internal fun DesktopSidebar(
    destination: LibraryDestination,
    onDestination: (LibraryDestination) -> Unit,
    themeMode: ThemeMode = ThemeMode.Dark,
    onThemeModeChange: (ThemeMode) -> Unit = {},
    playlists: List<Playlist>,
    onPlaylistClick: (String) -> Unit,
    onFavoritesClick: () -> Unit,
    onScanLibrary: () -> Unit,
) {
    // The theme toggle picks its target from this colour-scheme flag, not from the themeMode
    // parameter, so it flips whichever scheme is actually rendered.
    val isDark = ResonanceColors.isDark()
    // Computed once so every top entry compares against the same mapped value.
    val activeDestination = tabDestinationOf(destination)
    Column(
        modifier = Modifier
            .width(232.dp)
            .fillMaxHeight()
            .background(ResonanceColors.soft)
            .padding(horizontal = 18.dp, vertical = 28.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BrandMark()
            Spacer(Modifier.width(10.dp))
            Text("Resonance", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(24.dp))
        // Each fixed destination gets one row plus a 4dp gap, so the last entry also leaves a
        // trailing gap before the scroll area.
        destinationItems.forEach { item ->
            SidebarDestination(
                item = item,
                selected = activeDestination == item.destination,
                onClick = { onDestination(item.destination) }
            )
            Spacer(Modifier.height(4.dp))
        }
        // 可滚动区域：播放列表多时可上下滚动，关键按钮保持可见
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
        // The weighted column above takes all height between the fixed entries and the footer
        // buttons, which gives the vertical scroll a bounded viewport. This spacer and everything
        // down to the playlists scroll together.
        Spacer(Modifier.height(24.dp))
        Text("你的音乐", color = ResonanceColors.muted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
        // Favourites is never highlighted, and its click goes to onFavoritesClick rather than
        // onDestination. SidebarDestination does not read the item's destination, so Library here
        // does not affect navigation.
        SidebarDestination(
            item = DestinationItem(LibraryDestination.Library, "我喜欢的音乐", Icons.Filled.FavoriteBorder),
            selected = false,
            onClick = onFavoritesClick
        )
        val recommendationSidebar = DestinationItem(LibraryDestination.Recommendations, "每日推荐", Icons.Filled.AutoAwesome)
        // Selected only when destination equals Recommendations exactly, without the
        // tabDestinationOf mapping used for the top entries.
        SidebarDestination(recommendationSidebar, destination == LibraryDestination.Recommendations, { onDestination(LibraryDestination.Recommendations) })
        // With an empty list the playlists heading is omitted, not shown over zero rows.
        if (playlists.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Text("我的歌单", color = ResonanceColors.muted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
            // At most six playlists are listed. With ten, only the first six in list order appear,
            // and there is no overflow entry.
            playlists.take(6).forEach { pl ->
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(role = Role.Button) { onPlaylistClick(pl.id) }.heightIn(min = 52.dp).padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    AlbumArtwork(
                        seed = pl.artworkSeed,
                        modifier = Modifier.size(30.dp),
                        cornerRadius = 6.dp,
                        artworkPath = pl.tracks.firstNotNullOfOrNull { it.artworkPath }
                    )
                    // One line with an ellipsis stops long names from wrapping into taller rows.
                    Text(pl.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        } // end if playlists.isNotEmpty()
        } // end scrollable Column
        // Full width with a 48dp minimum height makes this the largest footer target.
        TextButton(onClick = onScanLibrary, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { scanButtonLabel() }
        // Switches only between Light and Dark: while the dark scheme shows it requests Light,
        // otherwise Dark, whatever ThemeMode the caller currently holds.
        TextButton(onClick = { onThemeModeChange(if (isDark) ThemeMode.Light else ThemeMode.Dark) }) {
            // The icon shows the mode a click switches to: a sun while dark, a moon while light.
            // It has no content description because the label beside it carries the meaning.
            Icon(if (isDark) Icons.Filled.LightMode else Icons.Filled.DarkMode, null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("切换主题模式", style = MaterialTheme.typography.labelMedium)
        }
        Text("v0.6.12 · 本地音乐库", modifier = Modifier.padding(start = 10.dp, bottom = 4.dp), color = ResonanceColors.dimmer, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Selection changes three things together: a primary background at 14% alpha, a primary tint on
 * icon and label, and bold text. Role.Tab tells accessibility services the rows behave as tabs.
 */
@Composable
private fun SidebarDestination(item: DestinationItem, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) ResonanceColors.primary.copy(alpha = 0.14f) else Color.Transparent)
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp)
    ) {
        Icon(item.icon, contentDescription = null, tint = if (selected) ResonanceColors.primary else ResonanceColors.muted, modifier = Modifier.size(21.dp))
        Text(item.label, color = if (selected) ResonanceColors.primary else ResonanceColors.muted, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Horizontal version of the sidebar's top entries, with the same items and the same selection
 * styling. Scrolling sideways lets any number of items fit a narrow width.
 */
@Composable
private fun DestinationRail(destination: LibraryDestination, onDestination: (LibraryDestination) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).background(ResonanceColors.soft).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // tabDestinationOf is re-evaluated per item, but within one pass it returns the same value
        // for every item.
        destinationItems.forEach { item ->
            val selected = tabDestinationOf(destination) == item.destination
            // Padding comes after clickable, so the padding area is part of the clipped, pressable
            // region.
            Row(
                modifier = Modifier.heightIn(min = 52.dp).clip(RoundedCornerShape(16.dp)).background(if (selected) ResonanceColors.primary.copy(alpha = 0.14f) else Color.Transparent).clickable(role = Role.Tab) { onDestination(item.destination) }.padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(item.icon, null, tint = if (selected) ResonanceColors.primary else ResonanceColors.muted, modifier = Modifier.size(20.dp))
                Text(item.label, color = if (selected) ResonanceColors.primary else ResonanceColors.muted, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * Caller modifiers are applied before the fixed 42dp size and clip. The icon's description gives
 * the mark an accessible name.
 */
@Composable
fun BrandMark(modifier: Modifier = Modifier) {
    Box(modifier = modifier.size(42.dp).clip(RoundedCornerShape(8.dp)).background(ResonanceColors.primary), contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.GraphicEq, contentDescription = "Resonance", tint = Color.White, modifier = Modifier.size(24.dp))
    }
}

/**
 * Supplies the scan button's label text for the sidebar's TextButton.
 */
@Composable
private fun scanButtonLabel() {
    Text("扫描本机音乐")
}
