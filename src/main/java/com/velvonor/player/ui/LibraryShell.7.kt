/*
 * Renders the desktop library top bar: a back button, the label of the current tab, a search
 * shortcut and a tasks button. The back button first offers the event to the UI back dispatcher
 * from the composition local. Only when that dispatcher is absent or does not consume the event
 * does it navigate to a parent destination chosen by a fixed hierarchy.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.glassControlSurface
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.platform.LocalUiBackDispatcher
import com.velvonor.player.platform.UiBackDispatcher
import com.velvonor.player.tutorial.TutorialTarget

@Composable
internal fun DesktopTopbar(destination: LibraryDestination, onNavigate: (LibraryDestination) -> Unit) {
    // The dispatcher is read here during composition because a composition local cannot be read
    // inside the non-composable click lambda, so the lambda captures this value instead.
    val uiBackDispatcher = LocalUiBackDispatcher.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .padding(horizontal = 32.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AccessibleIconButton(
            "返回上级",
            { handleTopbarBack(uiBackDispatcher, onNavigate, destination) },
            Modifier.glassControlSurface()
        ) {
            Icon(Resonance117Icons.Back, contentDescription = null)
        }
        // Matches the entry whose destination equals tabDestinationOf(destination); when no entry
        // matches, the label falls back to "音乐库".
        val current = destinationItems.firstOrNull { it.destination == tabDestinationOf(destination) }
        Text(current?.label ?: "音乐库", style = MaterialTheme.typography.bodySmall, color = ResonanceColors.muted)
        // The weighted spacer takes the leftover width, pushing the search and tasks buttons to
        // the trailing edge.
        Spacer(Modifier.weight(1f))
        // This button does not search in place; it only navigates to Discover, and its width is
        // capped at 240dp.
        TextButton(
            onClick = { onNavigate(LibraryDestination.Discover) },
            modifier = Modifier
                .widthIn(max = 240.dp)
                .background(ResonanceColors.glassLight, RoundedCornerShape(24.dp))
        ) {
            Icon(Resonance117Icons.Search, contentDescription = null, tint = ResonanceColors.ink)
            Spacer(Modifier.width(10.dp))
            Text("搜索音乐、专辑、歌单", style = MaterialTheme.typography.bodySmall, color = ResonanceColors.ink)
        }
        AccessibleIconButton(
            "任务列表",
            { onNavigate(LibraryDestination.Tasks) },
            Modifier.tutorialTarget(TutorialTarget.Tasks).glassControlSurface()
        ) {
            Icon(Resonance117Icons.Tasks, contentDescription = null)
        }
    }
}

// 返回键：先交给 dispatcher 处理，未被消费时按层级跳到上级目的地。
private fun handleTopbarBack(
    uiBackDispatcher: UiBackDispatcher?,
    onNavigate: (LibraryDestination) -> Unit,
    destination: LibraryDestination
) {
    // With a null dispatcher the safe call yields null, not true, so control falls through to the
    // hierarchy below.
    if (uiBackDispatcher?.handle() == true) return
    // The first matching branch wins: for example, RecommendationHistory goes to Recommendations,
    // while any unlisted destination, Library included, goes to Library.
    val target = when {
        destination == LibraryDestination.Tutorial || destination == LibraryDestination.AudioHelp ->
            LibraryDestination.Settings
        destination == LibraryDestination.RecommendationHistory -> LibraryDestination.Recommendations
        destination in profileSubPages -> LibraryDestination.Profile
        else -> LibraryDestination.Library
    }
    onNavigate(target)
}
