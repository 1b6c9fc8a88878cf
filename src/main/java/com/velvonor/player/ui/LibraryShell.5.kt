/*
 * Draws a pill-shaped bottom navigation bar with one tab per entry in destinationItems and a soft
 * highlight that slides under the selected tab. The incoming destination is mapped to a tab by
 * tabDestinationOf, and that tab's index positions the highlight. Each tab reports taps through
 * onSelect and does not change the selection itself, so the caller must pass the new destination
 * back for the highlight and tint to move.
 */
package com.velvonor.player.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.ResonanceMotionTokens
import com.velvonor.player.design.motionDuration
import com.velvonor.player.design.resonanceGlass
import com.velvonor.player.model.LibraryDestination

@Composable
internal fun BottomNavigationBar(
    destination: LibraryDestination,
    onSelect: (LibraryDestination) -> Unit,
) {
    val selectedTab = tabDestinationOf(destination)
    // The padding comes last in the chain, so maxWidth inside this scope is the width left after
    // the 5.dp inset on each side.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .resonanceGlass(
                shape = RoundedCornerShape(999.dp),
                blurRadius = 3.dp,
            )
            .padding(5.dp),
    ) {
        // The Row's columns use equal weight, so each tab is this wide and the highlight lines up
        // with it; for example, 360.dp over four items gives 90.dp per tab.
        val itemWidth = maxWidth / destinationItems.size
        // indexOfFirst yields -1 when no item matches; the coerceAtLeast(0) below then parks the
        // highlight under the first tab while no tab is tinted as selected. With a 90.dp itemWidth
        // and index 2, the highlight animates to an offset of 180.dp.
        val selectedIndex = destinationItems.indexOfFirst { it.destination == selectedTab }
        // Highlight that slides under the selected tab
        val lensX by animateDpAsState(
            targetValue = itemWidth * selectedIndex.coerceAtLeast(0),
            animationSpec = tween(
                durationMillis = motionDuration(220),
                easing = ResonanceMotionTokens.exitEasing,
            ),
            label = "navigationLens",
        )

        // Declared before the Row so the tabs draw on top of the highlight; its 58.dp height
        // matches the tabs' minimum height.
        Box(
            modifier = Modifier
                .offset(x = lensX)
                .width(itemWidth)
                .height(58.dp)
                .background(ResonanceColors.primarySoft, RoundedCornerShape(999.dp)),
        )
        // selectableGroup lets accessibility services treat the tabs as one set with a single
        // selected member.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectableGroup(),
        ) {
            destinationItems.forEach { item ->
                val selected = selectedTab == item.destination
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 58.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .selectable(
                            selected = selected,
                            role = Role.Tab,
                            onClick = { onSelect(item.destination) },
                        )
                        .padding(vertical = 5.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // No content description is set here because the label Text in the same
                    // selectable Column names the tab.
                    Icon(
                        imageVector = item.icon,
                        contentDescription = null,
                        modifier = Modifier.size(23.dp),
                        tint = if (selected) ResonanceColors.primary else ResonanceColors.muted,
                    )
                    Spacer(Modifier.height(3.dp))
                    // The selected tab gets both the primary colour and a heavier weight, so the
                    // change is not signalled by colour alone.
                    Text(
                        text = item.label,
                        color = if (selected) ResonanceColors.primary else ResonanceColors.muted,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
