/*
 * Draws one library track as a card row that can be tapped. A tap passes the row's queue to
 * onPlay. A long press, or the properties item in the overflow menu, opens TrackScoreReasonDialog.
 * The menu's other items send favorite, folder, playlist and delete actions back through the
 * caller's callbacks. TrackRow keeps only two local flags, menu open and details shown, and
 * everything else, including whether the row is current or active, comes in as parameters. File
 * actions appear only when local media is supported and the track's sourceUri is not blank.
 */
package com.velvonor.player.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.LocalAppForeground
import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.Track
import kotlin.math.PI
import kotlin.math.sin

/**
 * Callbacks that are nullable hide their menu entries when null, while onDeleteFile is always
 * supplied and is gated only by the file condition.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TrackRow(
    track: Track,
    queue: List<Track>,
    snapshot: LibrarySnapshot?,
    now: Long,
    isCurrent: Boolean,
    isActive: Boolean,
    filenameMode: Boolean,
    localMediaSupported: Boolean,
    onPlay: (List<Track>) -> Unit,
    onToggleFavorite: (Track) -> Unit,
    onRevealInFolder: ((Track) -> Unit)?,
    onAddToPlaylist: ((Track) -> Unit)?,
    onDeleteFile: (Track) -> Unit,
) {
    // Keyed on track.id, so if this call site is recomposed with a different track, the menu
    // starts closed instead of keeping the previous track's open state.
    var menuExpanded by remember(track.id) { mutableStateOf(false) }
    // Also keyed on track.id, so it resets when the id changes; the long press and the properties
    // item set it, and only the dialog's onDismiss clears it.
    var showTrackDetails by remember(track.id) { mutableStateOf(false) }
    // isCurrent is checked first, so a row that is both current and active gets the solid
    // CurrentPlaying colour; with isCurrent false and isActive true it gets CurrentPlaying at 72%
    // alpha.
    val rowBackground = when {
        isCurrent -> ResonanceColors.CurrentPlaying
        isActive -> ResonanceColors.CurrentPlaying.copy(alpha = 0.72f)
        else -> ResonanceColors.SurfaceBright.copy(alpha = 0.72f)
    }
    // A tap plays the whole queue the caller passed, not just this track, so the caller decides
    // what goes into that list.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(92.dp)
            .combinedClickable(
                onClick = { onPlay(queue) },
                onLongClick = { showTrackDetails = true },
            ),
        colors = CardDefaults.cardColors(containerColor = rowBackground),
        border = BorderStroke(
            width = if (isCurrent || isActive) 1.2.dp else 0.dp,
            color = when {
                // A current row's border is the same colour as its background, so only an active
                // row shows a contrasting Primary outline at 62% alpha; all other rows get a 0dp
                // transparent border.
                isCurrent -> ResonanceColors.CurrentPlaying
                isActive -> ResonanceColors.Primary.copy(alpha = 0.62f)
                else -> Color.Transparent
            },
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width the menu button leaves, so long
            // titles are cut with an ellipsis instead of pushing the button out of the row.
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Text(
                    text = track.fileLabel(filenameMode),
                    style = MaterialTheme.typography.titleMedium,
                    color = ResonanceColors.OnSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // ifBlank falls back to the track artist when albumArtist is empty or only spaces;
                // for example, albumArtist " " with artist "Nora" shows "Nora".
                Text(
                    track.albumArtist.ifBlank { track.artist },
                    color = ResonanceColors.Muted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                )
            }
            Box {
                // menuExpanded drives the DropdownMenu below; tapping outside the menu calls
                // onDismissRequest, which clears the flag again.
                IconButton(onClick = { menuExpanded = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "更多")
                }
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false },
                ) {
                    // Label, icon and tint all follow track.isFavorite as it was passed in, and
                    // the row never flips it itself, so they change only when the caller supplies
                    // an updated track.
                    DropdownMenuItem(
                        text = { Text(if (track.isFavorite) "取消收藏" else "收藏") },
                        onClick = {
                            onToggleFavorite(track)
                            menuExpanded = false
                        },
                        leadingIcon = {
                            Icon(
                                imageVector = if (track.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                contentDescription = null,
                                tint = if (track.isFavorite) ResonanceColors.Primary else ResonanceColors.Muted,
                            )
                        },
                    )
                    // Locating the file needs local media support and a known source.
                    if (onRevealInFolder != null && localMediaSupported && !track.sourceUri.isNullOrBlank()) {
                        // This needs a non-null callback, local media support and a non-blank
                        // sourceUri, all checked just above.
                        DropdownMenuItem(
                            text = { Text("定位文件") },
                            onClick = {
                                onRevealInFolder(track)
                                menuExpanded = false
                            },
                            leadingIcon = { Icon(Icons.Default.FolderOpen, contentDescription = null) },
                        )
                    }
                    // Unlike the favorite item, this one clears the menu flag before calling
                    // onAddToPlaylist.
                    if (onAddToPlaylist != null) {
                        DropdownMenuItem(
                            text = { Text("加入歌单") },
                            onClick = {
                                menuExpanded = false
                                onAddToPlaylist(track)
                            },
                            leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) },
                        )
                    }
                    // This opens the same details dialog as a long press on the card.
                    DropdownMenuItem(
                        text = { Text("属性") },
                        onClick = {
                            menuExpanded = false
                            showTrackDetails = true
                        },
                        leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) },
                    )
                    // This uses the same file check as the folder item but without a null check,
                    // since onDeleteFile is required; the row asks for no confirmation and passes
                    // the track straight to onDeleteFile.
                    if (localMediaSupported && !track.sourceUri.isNullOrBlank()) {
                        HorizontalDivider()
                        DropdownMenuItem(
                            text = { Text("删除文件") },
                            onClick = {
                                menuExpanded = false
                                onDeleteFile(track)
                            },
                            leadingIcon = { Icon(Icons.Default.DeleteForever, contentDescription = null) },
                        )
                    }
                }
            }
            // The dialog gets the caller's snapshot, which may be null, and the caller's now
            // value, and it closes only through onDismiss, which clears showTrackDetails.
            if (showTrackDetails) {
                TrackScoreReasonDialog(
                    track = track,
                    snapshot = snapshot,
                    now = now,
                    onDismiss = { showTrackDetails = false },
                )
            }
        }
    }
}
