/*
 * Shows a modal dialog for editing a track's title, artist and album, with the fields first filled
 * from the given Track. Each edit is kept in local Compose state until the user chooses what to
 * do. Confirming passes the current texts and the checkbox flag to onConfirm and then calls
 * onDismiss. Cancelling, pressing back or tapping outside calls only onDismiss, so the edits are
 * dropped. The checkbox row appears only when the caller passes writeId3Tags as true.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.ResonanceShapes
import com.velvonor.player.design.resonanceGlass
import com.velvonor.player.design.resonancePressable
import com.velvonor.player.model.Track

/**
 * The writeId3Tags parameter has two roles: it decides whether the checkbox row is shown, and it
 * sets the checkbox's starting value. The caller owns visibility, so it must close the dialog
 * itself once onDismiss runs.
 */
@Composable
fun EditTrackDialog(
    track: Track,
    writeId3Tags: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (title: String, artist: String, album: String, writeId3Tags: Boolean) -> Unit
) {
    // Calling remember without keys seeds the state only once, when the dialog first enters
    // composition. If the caller swaps in a different Track while the dialog stays shown, the
    // fields keep the earlier text.
    val title = remember { mutableStateOf(track.title) }
    val artist = remember { mutableStateOf(track.artist) }
    val album = remember { mutableStateOf(track.album) }
    // With writeId3Tags = true the box starts checked, and unchecking it makes onConfirm receive
    // false. With writeId3Tags = false the box is never shown, so the value stays false and
    // onConfirm always receives false.
    val alsoWriteId3 = remember { mutableStateOf(writeId3Tags) }
    
    // A back press or a tap outside the panel goes through onDismissRequest, which closes the
    // dialog without calling onConfirm.
    Dialog(onDismissRequest = onDismiss) {
        // The padding comes before resonanceGlass, so the glass surface and its shadow are drawn
        // inside a 16dp margin from the dialog's horizontal edges rather than touching them.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .resonanceGlass(
                    shape = RoundedCornerShape(22.dp),
                    borderColors = listOf(
                        ResonanceColors.glassBorder,
                        ResonanceColors.glassBorderSubtle
                    ),
                    shadowElevation = 16.dp
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // The 22dp padding is applied inside the glass surface, so it spaces the content away
            // from the rounded border.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The content description is null because the icon is decorative, and the
                    // heading text next to it carries the meaning.
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = ResonanceColors.primary
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        text = "编辑歌曲信息",
                        color = ResonanceColors.textPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                Spacer(modifier = Modifier.height(18.dp))
                
                // Every keystroke is written straight into state with no trimming or validation.
                // Blank or whitespace-only text reaches onConfirm exactly as typed.
                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("标题") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = ResonanceColors.textPrimary,
                        unfocusedTextColor = ResonanceColors.textPrimary,
                        focusedBorderColor = ResonanceColors.primary,
                        unfocusedBorderColor = ResonanceColors.divider,
                        focusedLabelColor = ResonanceColors.primary,
                        unfocusedLabelColor = ResonanceColors.muted
                    )
                )
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedTextField(
                    value = artist.value,
                    onValueChange = { artist.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("歌手") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = ResonanceColors.textPrimary,
                        unfocusedTextColor = ResonanceColors.textPrimary,
                        focusedBorderColor = ResonanceColors.primary,
                        unfocusedBorderColor = ResonanceColors.divider,
                        focusedLabelColor = ResonanceColors.primary,
                        unfocusedLabelColor = ResonanceColors.muted
                    )
                )
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedTextField(
                    value = album.value,
                    onValueChange = { album.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("专辑") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = ResonanceColors.textPrimary,
                        unfocusedTextColor = ResonanceColors.textPrimary,
                        focusedBorderColor = ResonanceColors.primary,
                        unfocusedBorderColor = ResonanceColors.divider,
                        focusedLabelColor = ResonanceColors.primary,
                        unfocusedLabelColor = ResonanceColors.muted
                    )
                )
                
                // This checks the parameter, not alsoWriteId3, so unchecking the box never hides
                // the row. Only the caller decides whether the row exists.
                if (writeId3Tags) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = alsoWriteId3.value,
                            onCheckedChange = { alsoWriteId3.value = it },
                            colors = CheckboxDefaults.colors(
                                checkedColor = ResonanceColors.primary,
                                uncheckedColor = ResonanceColors.dim
                            )
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = "同时将当前歌词写入音频文件 ID3 标签",
                            color = ResonanceColors.textPrimary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                
                Spacer(modifier = Modifier.height(20.dp))
                // Arrangement.End pushes the cancel and confirm buttons to the right edge, with an
                // 8dp gap between them.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancelling only closes the dialog, and the values typed so far are thrown
                    // away.
                    TextButton(onClick = onDismiss) {
                        Text("取消")
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // The same source is passed to both resonancePressable and Button, so the
                    // modifier and the button observe one stream of press interactions. Because it
                    // is created inside the Row's content, it is remembered there across
                    // recompositions.
                    val interactionSource = remember { MutableInteractionSource() }
                    // The texts are read from state at click time, so they include the latest
                    // edits. onConfirm runs before onDismiss, so the caller has the values before
                    // it is asked to close the dialog.
                    Button(
                        onClick = {
                            onConfirm(title.value, artist.value, album.value, alsoWriteId3.value)
                            onDismiss()
                        },
                        modifier = Modifier.resonancePressable(interactionSource = interactionSource),
                        shape = ResonanceShapes.button,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ResonanceColors.primary,
                            contentColor = Color.White
                        ),
                        interactionSource = interactionSource
                    ) {
                        Text("确定")
                    }
                }
            }
        }
    }
}
