/*
 * Renders the side navigation for library destinations, in one of two forms picked by the
 * scrollable flag. Both forms map the current destination through tabDestinationOf and then walk
 * destinationItems. An item counts as selected when its destination equals that mapped tab. A
 * click passes the item's destination to onDestinationClick and keeps no selection state here, so
 * the highlight moves only when the caller recomposes with a new destination.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.resonanceGlass
import com.velvonor.player.model.LibraryDestination

// Lays out either a scrolling column of destination tabs or a glass navigation rail.
@Composable
internal fun SideNavigationRail(
    destination: LibraryDestination,
    onDestinationClick: (LibraryDestination) -> Unit,
    scrollable: Boolean = false,
) {
    // Items are compared with this mapped value rather than with destination itself, so which item
    // lights up depends entirely on tabDestinationOf.
    val selectedTab = tabDestinationOf(destination)

    if (scrollable) {
        // A width of 72dp minus 8dp padding on each side leaves 56dp of content, which matches the
        // 56dp item boxes. Padding comes before verticalScroll, so the inset sits outside the
        // scrolling area. selectableGroup groups the selectable children for accessibility.
        Column(
            modifier = Modifier
                .width(72.dp)
                .fillMaxHeight()
                .padding(8.dp)
                .selectableGroup()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            destinationItems.forEach { item ->
                val selected = selectedTab == item.destination
                // Clip comes before background and selectable, so both the soft fill and the touch
                // ripple follow the 16dp corners. selectable with Role.Tab reports the selected
                // state to accessibility services.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (selected) ResonanceColors.primarySoft else Color.Transparent)
                        .selectable(
                            selected = selected,
                            role = Role.Tab,
                            onClick = { onDestinationClick(item.destination) },
                        )
                        .semantics(mergeDescendants = false) {
                            // This branch shows no visible text and the Icon below has a null
                            // description, so this label is the only name a screen reader gets for
                            // the tab.
                            contentDescription = item.label
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = item.icon,
                        contentDescription = null,
                        tint = if (selected) ResonanceColors.primary else ResonanceColors.muted,
                    )
                }
            }
        }
    } else {
        // The container is transparent so the surface drawn by resonanceGlass shows through. The
        // header spacer adds an 8dp gap above the first item.
        NavigationRail(
            modifier = Modifier
                .padding(8.dp)
                .resonanceGlass(shape = RoundedCornerShape(24.dp)),
            containerColor = Color.Transparent,
            header = { Spacer(Modifier.height(8.dp)) },
        ) {
            destinationItems.forEach { item ->
                val selected = selectedTab == item.destination
                // The colours are rebuilt for each item from the current MaterialTheme, mixing
                // theme colours for the selected indicator with ResonanceColors for text and
                // unselected states.
                val colors = NavigationRailItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    selectedTextColor = ResonanceColors.primary,
                    indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                    unselectedIconColor = ResonanceColors.muted,
                    unselectedTextColor = ResonanceColors.muted,
                )
                // The icon's description is null because the visible label text already names the
                // item.
                NavigationRailItem(
                    selected = selected,
                    onClick = { onDestinationClick(item.destination) },
                    icon = { Icon(item.icon, contentDescription = null, modifier = Modifier.size(24.dp)) },
                    label = { Text(item.label, style = MaterialTheme.typography.labelMedium) },
                    colors = colors,
                )
            }
        }
    }
}
