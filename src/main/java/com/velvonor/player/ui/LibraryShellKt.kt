/*
 * Draws the toolbar card for multi-select mode. The caller owns all selection state: it passes in
 * the selected count and the track list, and receives every action through callbacks. The only
 * value computed here is how many tracks lack metadata, and it decides whether the select-missing
 * action appears. Delete, play, queue and add-to-playlist are all disabled while the count is
 * zero, but close stays usable so the mode can always be left.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.ResonanceShapes
import com.velvonor.player.design.resonanceGlass
import com.velvonor.player.model.Track

// Toolbar shown while tracks are selected: the count line, the row of text
// actions and the row of main buttons.
@Composable
internal fun MultiSelectToolbar(
    selectedCount: Int,
    tracks: List<Track>,
    selectedKeys: Set<String>,
    onSelectAll: () -> Unit,
    onClearSelection: () -> Unit,
    onSelectMissing: () -> Unit,
    onPlay: () -> Unit,
    onQueue: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    onDelete: (() -> Unit)? = null,
) {
    // Counts over the whole track list, not just the selection, and is recomputed only when the
    // tracks key changes by equality, not on every recomposition. For example, 20 tracks with 3
    // lacking metadata give 3, and the select-missing button reads "(3)".
    val missingCount = remember(tracks) { tracks.count { it.isMissingAnyMetadata() } }
    // The same shape is handed to resonanceGlass together with a 10dp blur radius, so the card's
    // glass styling follows 18dp rounded corners.
    val cardShape = RoundedCornerShape(18.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .resonanceGlass(
                shape = cardShape,
                blurRadius = 10.dp
            )
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // 顶部一行
            Column(modifier = Modifier.fillMaxWidth()) {
                // The header pairs the caller's selectedCount with tracks.size. For example, 4
                // picked out of 20 tracks shows 4 / 20.
                Text(
                    "已选 $selectedCount / ${tracks.size} 首",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = ResonanceColors.textPrimary,
                )
                // FlowRow wraps the actions onto extra lines when the width runs out. The 4dp
                // vertical spacing only applies between those wrapped lines.
                FlowRow(
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    TextButton(onClick = onSelectAll, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)) { Text("全选") }
                    TextButton(onClick = onClearSelection, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)) { Text("清空") }
                    // The button is left out entirely when no track lacks metadata, so the action
                    // is never offered with nothing to select.
                    if (missingCount > 0) {
                        TextButton(onClick = onSelectMissing, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)) {
                            Text(
                                "仅选缺失 ($missingCount)",
                                style = MaterialTheme.typography.labelMedium,
                                color = ResonanceColors.primary
                            )
                        }
                    }
                    // The delete icon exists only when the caller supplies onDelete. It follows
                    // the same zero-selection disabling as the main buttons.
                    onDelete?.let {
                        IconButton(onClick = it, enabled = selectedCount > 0, modifier = Modifier.size(48.dp)) {
                            Icon(Icons.Rounded.Delete, "删除所选")
                        }
                    }
                    // Close has no enabled condition, so it still works when nothing is selected.
                    IconButton(onClick = onClose, modifier = Modifier.size(48.dp)) {
                        Icon(Icons.Rounded.Close, "取消多选模式")
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            // 底部操作区
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The three buttons split the row width, less the two 8dp gaps, by weights 1.3 : 1
                // : 0.9 (total 3.2). That gives play about 41%, queue about 31% and playlist about
                // 28%. The positional colors are container, content, disabled container and
                // disabled content. All three buttons share the soft and dim disabled pair, so
                // they look alike when the selection is empty.
                Button(
                    onClick = onPlay,
                    enabled = selectedCount > 0,
                    shape = ResonanceShapes.button,
                    colors = ButtonDefaults.buttonColors(
                        ResonanceColors.primary,
                        MaterialTheme.colorScheme.onPrimary,
                        ResonanceColors.soft,
                        ResonanceColors.dim
                    ),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    modifier = Modifier.weight(1.3f)
                ) {
                    // The 4dp spacer keeps the 20dp icon from touching the label inside the
                    // button's 10dp horizontal padding.
                    Icon(Icons.Rounded.PlayArrow, "播放所选", modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("播放", style = MaterialTheme.typography.labelMedium)
                }
                // This is a text-only button, so it uses less horizontal padding (8dp) than play.
                // Its label is the only thing that tells it apart, since it has no icon.
                Button(
                    onClick = onQueue,
                    enabled = selectedCount > 0,
                    shape = ResonanceShapes.button,
                    colors = ButtonDefaults.buttonColors(
                        ResonanceColors.soft,
                        ResonanceColors.textPrimary,
                        ResonanceColors.soft,
                        ResonanceColors.dim
                    ),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                    modifier = Modifier.weight(1f)
                ) {
                    Text("正在播放", style = MaterialTheme.typography.labelMedium)
                }
                // This button swaps the usual pairing: a primarySoft container with primary
                // content. It uses a smaller 18dp icon and a 2dp gap so it fits its 0.9 weight
                // share.
                Button(
                    onClick = onAddToPlaylist,
                    enabled = selectedCount > 0,
                    shape = ResonanceShapes.button,
                    colors = ButtonDefaults.buttonColors(
                        ResonanceColors.primarySoft,
                        ResonanceColors.primary,
                        ResonanceColors.soft,
                        ResonanceColors.dim
                    ),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                    modifier = Modifier.weight(0.9f)
                ) {
                    Icon(Icons.Rounded.PlaylistAdd, "加入歌单", modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(2.dp))
                    Text("歌单", style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}
