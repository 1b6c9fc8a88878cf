/*
 * Shows a modal dialog for naming a new playlist: a dimmed full-screen scrim centers a
 * glass-styled card with a title row, a single-line name field, and cancel and create buttons. The
 * typed name lives in remembered state inside this composable. It is reported only when create is
 * pressed, and onConfirm then receives it trimmed. The scrim tap, close icon, cancel button and
 * back handler all call the same onDismiss, so the caller decides whether the dialog stays on
 * screen.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.ResonanceShapes
import com.velvonor.player.design.resonanceGlass
import com.velvonor.player.design.resonancePressable
import com.velvonor.player.platform.ResonanceBackHandler

@Composable
fun CreatePlaylistDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Starts empty each time the dialog enters composition. remember keeps the text across
    // recompositions, but the text is dropped once the dialog leaves composition, so reopening
    // shows a blank field.
    val name = remember { mutableStateOf("") }
    // One source is shared by the create Button and resonancePressable, so both see the same press
    // events. It is remembered so the same instance survives recomposition.
    val createPressInteractionSource = remember { MutableInteractionSource() }
    // Hands onDismiss to the back handler as its callback, always enabled while the dialog is
    // composed.
    ResonanceBackHandler(enabled = true, onBack = onDismiss)
    // Full-screen scrim: a 55% black overlay dims whatever is behind it, and any tap that reaches
    // it dismisses the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // The card is capped at 420dp wide but shrinks on narrow screens to the available width
        // minus 24dp on each side. For example, a 360dp-wide screen gives a 312dp card.
        Box(
            modifier = Modifier
                .padding(24.dp)
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .resonanceGlass(
                    RoundedCornerShape(22.dp),
                    borderColors = listOf(ResonanceColors.glassBorder, ResonanceColors.glassBorderSubtle),
                    elevation = 16.dp
                )
                // Swallows taps so they don't reach the dismissing scrim
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
        ) {
            Column(Modifier
                .padding(22.dp)
            ) {
                // The title and subtitle column takes all width left over after the close icon,
                // which keeps the icon pinned to the right edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(
                            "新建歌单",
                            color = ResonanceColors.textPrimary,
                            style = MaterialTheme.typography.titleLarge
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            "创建后可向歌单添加歌曲",
                            color = ResonanceColors.dim,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    IconButton(onClick = onDismiss) {
                        Icon(
                            Icons.Rounded.Close,
                            contentDescription = "Close",
                            tint = ResonanceColors.textSecondary
                        )
                    }
                }
                Spacer(Modifier.height(18.dp))
                // onValueChange keeps only the first 60 characters of any edit, so pasting 80
                // characters stores just the first 60. singleLine keeps the name on one row.
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("歌单名称") },
                    placeholder = { Text("输入歌单名称") },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = ResonanceColors.canvas,
                        unfocusedContainerColor = ResonanceColors.canvas,
                        cursorColor = ResonanceColors.primary,
                        focusedBorderColor = ResonanceColors.primary,
                        unfocusedBorderColor = ResonanceColors.divider
                    )
                )
                Spacer(Modifier.height(20.dp))
                // Cancel and create are pushed to the right edge, with cancel on the left.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(onClick = onDismiss) {
                        Text("取消", color = ResonanceColors.textSecondary)
                    }
                    // Enabled only when the name contains a non-whitespace character, so a name of
                    // only spaces cannot be submitted. trim then removes leading and trailing
                    // whitespace, so "  Road Trip " is confirmed as "Road Trip". Pressing create
                    // does not dismiss the dialog itself; onConfirm's caller must remove it.
                    Button(
                        onClick = { onConfirm(name.value.trim()) },
                        enabled = name.value.isNotBlank(),
                        shape = ResonanceShapes.button,
                        modifier = Modifier.resonancePressable(createPressInteractionSource),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ResonanceColors.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary
                        ),
                        interactionSource = createPressInteractionSource
                    ) { Text("创建") }
                }
            }
        }
    }
}
