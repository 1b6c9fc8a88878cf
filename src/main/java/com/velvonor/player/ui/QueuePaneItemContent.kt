/*
 * Adds one row per track to a lazy list and wires taps and optional trailing buttons to the
 * caller's callbacks. The row whose id equals currentTrackId fades into a tinted background and a
 * glowing border, and shows a now-playing indicator in place of the play-next and remove buttons.
 * Each optional callback that is null hides its button. The move buttons take their index from
 * items but their bounds from queue.
 */
package com.velvonor.player.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.motionDuration
import com.velvonor.player.model.Track

/**
 * Unified item rendering for queue listing.
 * [onPlayNext] shows an icon to move the track to play next when not the current track.
 */
internal fun LazyListScope.queueItemsIndexed(
    items: List<Track>,
    currentTrackId: String,
    onTrackSelected: (Track) -> Unit,
    onPlayNext: ((Track) -> Unit)? = null,
    onRemoveFromQueue: ((Track) -> Unit)? = null,
    onMoveInQueueOrder: ((Int, Int) -> Unit)? = null,
    queue: List<Track> = emptyList(),
) {
    itemsIndexed(items) { index, track ->
        val isCurrent = track.id == currentTrackId
        // Remembered per row so the clickable keeps the same interaction source across
        // recompositions; with indication set to null a tap shows no ripple.
        val interactionSource = remember { MutableInteractionSource() }
        // Only the current row gets the soft primary tint; every other row animates back to
        // transparent.
        val targetBg = if (isCurrent) {
            ResonanceColors.primarySoft
        } else {
            Color.Transparent
        }
        // The 160 passes through motionDuration, and the border below uses the same spec, so
        // background and border change together when the current track moves to another row.
        val animatedBg by animateColorAsState(
            targetValue = targetBg,
            animationSpec = tween(durationMillis = motionDuration(160)),
            label = "queueItemBg",
        )
        // The glow colour is drawn at 0.45 alpha for the current row and fades to fully
        // transparent for the others.
        val borderColor by animateColorAsState(
            targetValue = if (isCurrent) {
                ResonanceColors.glassBorderGlow.copy(alpha = 0.45f)
            } else {
                Color.Transparent
            },
            animationSpec = tween(durationMillis = motionDuration(160)),
            label = "queueItemBorder",
        )
        // Modifier order matters here: clip comes before background so the tint follows the 12dp
        // corners, and clickable comes before padding so the tap area includes the padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(animatedBg)
                .border(1.dp, borderColor, RoundedCornerShape(12.dp))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = remember(onTrackSelected, track) {
                        { onTrackSelected(track) }
                    },
                )
                .padding(
                    horizontal = 10.dp,
                    vertical = 7.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows a 40dp thumbnail built from the track's seed, artwork path and source URI.
            AlbumArtwork(
                seed = track.artworkSeed,
                modifier = Modifier.size(40.dp),
                cornerRadius = 8.dp,
                artworkPath = track.artworkPath,
                audioSource = track.sourceUri,
            )
            Spacer(Modifier.width(10.dp))
            // Weight 1f gives the text column the width left after the fixed-size artwork and
            // icons, so long titles are cut with an ellipsis instead of pushing the buttons off
            // the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = track.title,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (isCurrent) ResonanceColors.primary else ResonanceColors.textPrimary,
                    fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                // A null or blank artist falls back to a fixed placeholder label, so the second
                // line is never empty.
                Text(
                    text = track.artist?.takeIf { it.isNotBlank() } ?: "未知艺术家",
                    style = MaterialTheme.typography.bodySmall,
                    color = ResonanceColors.dim,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Trailing icons: playing indicator for the current track,
            // play-next + remove for other tracks.
            if (isCurrent) {
                // Passes true whenever this row is current, whether or not playback is actually
                // running.
                NowPlayingIndicator(
                    isPlaying = true,
                )
                Spacer(Modifier.width(6.dp))
            } else {
                // Play-next icon
                if (onPlayNext != null) {
                    IconButton(
                        onClick = remember(onPlayNext, track) { { onPlayNext(track) } },
                        modifier = Modifier.size(28.dp),
                    ) {
                        PlayNextIcon()
                    }
                }
                // Remove-from-queue icon
                if (onRemoveFromQueue != null) {
                    IconButton(
                        onClick = remember(onRemoveFromQueue, track) { { onRemoveFromQueue(track) } },
                        modifier = Modifier.size(28.dp),
                    ) {
                        RemoveFromQueueIcon()
                    }
                }
            }
            // Move up/down buttons (available when 2+ items in queue)
            if (onMoveInQueueOrder != null && queue.size > 1) {
                // Shown only when the callback is set and queue holds at least two tracks. Each
                // button reports the row index and a direction of -1 or 1. With a queue of three,
                // row 0 gets only down (0, 1), row 2 gets only up (2, -1), and row 1 gets both.
                Column {
                    // The first row has no up button because there is no earlier position.
                    if (index > 0) {
                        IconButton(
                            onClick = remember(onMoveInQueueOrder, index) {
                                { onMoveInQueueOrder(index, -1) }
                            },
                            modifier = Modifier.size(18.dp),
                        ) {
                            MoveUpIcon()
                        }
                    }
                    // The bound comes from queue, not items, so the last row of queue gets no down
                    // button.
                    if (index < queue.lastIndex) {
                        IconButton(
                            onClick = remember(onMoveInQueueOrder, index) {
                                { onMoveInQueueOrder(index, 1) }
                            },
                            modifier = Modifier.size(18.dp),
                        ) {
                            MoveDownIcon()
                        }
                    }
                }
            }
        }
        // This 2dp gap sits outside the clipped row, so it separates rows without taking the
        // highlight colour.
        Spacer(Modifier.height(2.dp))
    }
}
