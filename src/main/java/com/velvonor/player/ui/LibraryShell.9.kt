/*
 * Renders one sidebar navigation entry as a Material 3 drawer item, taking its icon and label from
 * a DestinationItem and switching between a raised, primary-tinted look when selected and a muted
 * look on a transparent background otherwise.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors

/**
 * The caller owns both the selection state and the click action, so this item only reflects them.
 * The icon gets a null content description, which leaves the label text as the item's only
 * description.
 */
@Composable
private fun SidebarDestination(item: DestinationItem, selected: Boolean, onClick: () -> Unit) = NavigationDrawerItem(
    selected = selected,
    onClick = onClick,
    icon = { Icon(item.icon, null, Modifier.size(22.dp)) },
    label = { Text(item.label, style = MaterialTheme.typography.titleSmall) },
    shape = RoundedCornerShape(12.dp),
    colors = NavigationDrawerItemDefaults.colors(
        selectedContainerColor = ResonanceColors.raised,
        selectedIconColor = ResonanceColors.primary,
        selectedTextColor = ResonanceColors.primary,
        unselectedIconColor = ResonanceColors.muted,
        unselectedTextColor = ResonanceColors.muted,
        unselectedContainerColor = Color.Transparent,
    )
)
