/*
 * Draws a pill-shaped row of equal-width tab segments, with a highlight that slides behind the
 * selected one. The available width is split evenly by label count, and the selected index sets
 * the highlight's target offset, which is animated. Each label is a selectable box that sends taps
 * to onSelect. The control keeps no selection state of its own, so the caller must feed the new
 * index back through selectedIndex.
 */
package com.velvonor.player.design

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

@Composable
fun GlassSegmentedControl(
    labels: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    itemModifier: @Composable (Int) -> Modifier = { Modifier },
) {
    // Returning before layout draws nothing for an empty list and keeps itemWidth from dividing by
    // zero.
    if (labels.isEmpty()) return
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(ResonanceColors.soft.copy(alpha = 0.62f))
            .padding(4.dp)
            .selectableGroup(),
    ) {
        // maxWidth is measured inside the 4.dp padding. With 300.dp of inner width and 3 labels,
        // each segment is 100.dp.
        val itemWidth = maxWidth / labels.size
        // Clamping keeps the highlight inside the bar. With 3 labels, selectedIndex 5 becomes 2,
        // giving an offset of 200.dp.
        val offset = itemWidth * selectedIndex.coerceIn(labels.indices)
        val inputModeManager = LocalInputModeManager.current
        // Keyboard navigation moves the indicator instantly instead of sliding it.
        val animationDuration = if (inputModeManager.inputMode == InputMode.Keyboard) 0 else motionDuration(180)
        // When the target changes mid-slide, the animation starts from its current value rather
        // than jumping back.
        val indicatorOffset by animateDpAsState(
            targetValue = offset,
            animationSpec = tween(durationMillis = animationDuration, easing = ResonanceMotionTokens.exitEasing),
            label = "segmentSelection",
        )

        // Drawn before the Row, so it sits beneath the labels. The offset lambda reads the
        // animated value during placement, so each frame moves the box without recomposing it.
        Box(
            modifier = Modifier
                .offset { IntOffset(indicatorOffset.roundToPx(), 0) }
                .width(itemWidth)
                .fillMaxHeight()
                .shadow(2.dp, RoundedCornerShape(12.dp))
                .background(ResonanceColors.glassUltra, RoundedCornerShape(12.dp))
                .border(1.dp, ResonanceColors.glassBorder, RoundedCornerShape(12.dp)),
        )

        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives every label the same share of the width, matching itemWidth, so the
            // highlight lines up with its segment.
            labels.forEachIndexed { index, label ->
                val commonModifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .then(itemModifier(index))
                val selected = index == selectedIndex
                // Role.Tab inside the parent's selectableGroup lets accessibility services
                // announce these boxes as tabs, along with their selected state.
                Box(
                    modifier = commonModifier.selectable(
                        selected = selected,
                        role = Role.Tab,
                        onClick = { onSelect(index) },
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = if (index == selectedIndex) ResonanceColors.primary else ResonanceColors.muted,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = if (index == selectedIndex) FontWeight.SemiBold else FontWeight.Medium,
                    )
                }
            }
        }
    }
}
