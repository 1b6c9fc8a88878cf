/*
 * Draws one row of a preset picker in a lazy list. The instance holds the preset list, the
 * selected preset and two callbacks, and invoke is called once per item index. invoke looks up the
 * preset at that index and compares it to the selected one. That one flag sets the row's fill,
 * border, text colours, font weight and check mark. A tap reports the preset, then dismisses.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.AudioEffectPreset

/**
 * Every row from one instance compares against the same currentPreset, so a new selection is only
 * highlighted once a new instance is built with it.
 */
class ItemContent(
    private val items: List<AudioEffectPreset>,
    private val currentPreset: AudioEffectPreset,
    private val onPresetSelect: (AudioEffectPreset) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie in 0 until items.size, or the list lookup throws
        // IndexOutOfBoundsException.
        val preset = items[index]
        // Selection is decided by equals, so any preset equal to currentPreset is drawn as
        // selected.
        val isSelected = preset == currentPreset
        // Modifier order matters: clip comes before background so the fill follows the 14dp
        // corners, and padding comes after clickable so the whole row, padding included, responds
        // to taps.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        if (isSelected) {
                            // A selected row gets a faint primary tint at 12% alpha, and an
                            // unselected row gets a half-transparent elevated surface.
                            ResonanceColors.primary.copy(alpha = 0.12f)
                        } else {
                            ResonanceColors.canvasElevated.copy(alpha = 0.5f)
                        },
                    ).border(
                        1.dp,
                        if (isSelected) {
                            ResonanceColors.primary.copy(alpha = 0.5f)
                        } else {
                            ResonanceColors.divider.copy(alpha = 0.3f)
                        },
                        RoundedCornerShape(14.dp),
                    ).clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = ripple(),
                    ) {
                        // The selection is reported before onDismiss runs, so the handler sees the
                        // choice while the picker is still open.
                        onPresetSelect(preset)
                        onDismiss()
                    }.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all width left over, which keeps the check icon
            // pinned to the row's right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    preset.displayName,
                    color =
                        if (isSelected) {
                            ResonanceColors.primary
                        } else {
                            ResonanceColors.textPrimary
                        },
                    style =
                        MaterialTheme.typography.bodyMedium.copy(
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                        ),
                )
                Spacer(Modifier.height(2.dp))
                // The subtitle is dimmed differently when selected: 80% primary text colour
                // instead of the muted colour.
                Text(
                    preset.subtitle,
                    color =
                        if (isSelected) {
                            ResonanceColors.textPrimary.copy(alpha = 0.8f)
                        } else {
                            ResonanceColors.muted
                        },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The check mark is drawn only for the selected row, and other rows give that width to
            // the text.
            if (isSelected) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = ResonanceColors.primary,
                )
            }
        }
    }
}
