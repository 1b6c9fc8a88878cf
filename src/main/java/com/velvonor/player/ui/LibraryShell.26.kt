/*
 * Draws the mini player bar inside a BoxWithConstraints, choosing its layout from the box's
 * measured width and the caller's compact flag. `with(boxScope)` brings `maxWidth` and `align`
 * into scope, so the width check and the bottom progress bar both rely on that box. The track and
 * player state are only read, and every tap, drag or toggle goes straight out through a callback,
 * so nothing here holds state. The bar is an outer Row split into info, transport and (on wide
 * layouts) extras regions, with a thin progress line drawn over the box's bottom edge.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track

// Content of the mini player's width-constrained box: artwork and title, transport buttons,
// favourite and volume controls on wide layouts, and the progress bar when not compact.
@Composable
internal fun MiniPlayerContent(
    compact: Boolean,
    onOpenDetail: () -> Unit,
    track: Track,
    state: PlayerState,
    onShuffle: () -> Unit,
    hidePrevious: Boolean,
    onPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    isPlaying: Boolean,
    onNext: () -> Unit,
    onQueue: () -> Unit,
    onFavoriteToggle: (Track) -> Unit,
    onVolumeChange: (Float) -> Unit,
    boxScope: BoxWithConstraintsScope,
) = with(boxScope) {
    // The width threshold is separate from `compact`, which the caller supplies, so both can be
    // true at once. For example, a maxWidth of 900dp adds shuffle, queue, favourite, more and
    // volume controls, while 600dp hides them.
    val wide = maxWidth >= 850.dp

    // The minimum heights (60dp compact, 80dp otherwise) keep the bar tall enough that 48dp tap
    // targets fit after the 8dp vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (compact) 60.dp else 80.dp)
            .padding(horizontal = if (compact) 12.dp else 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 播放信息（点击展开）
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = onOpenDetail, role = Role.Button)
                .heightIn(min = 48.dp)
                .semantics { contentDescription = "打开正在播放详情与歌词" },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AlbumArtwork(
                seed = track.artworkSeed,
                modifier = Modifier.size(if (compact) 42.dp else 50.dp).playerExpansionSource(true),
                cornerRadius = 9.dp,
                artworkPath = track.artworkPath,
                audioSource = track.sourceUri,
            )
            // With `weight(1f)`, the text column only gets what is left after the artwork, so a
            // long title ends in an ellipsis and never pushes the controls.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(track.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Buffering is checked before preparing, so when both flags are set the buffering
                // text is shown. A blank artist falls back to the placeholder text.
                Text(
                    when {
                        state.isBuffering -> "正在缓冲…"
                        state.isPreparing -> "正在准备…"
                        else -> track.artist.ifBlank { "未知艺术家" }
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = ResonanceColors.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // 控制按钮
        Row(
            modifier = if (wide) Modifier.weight(1.1f) else Modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // On wide layouts the regions are weighted 1, 1.1 and 1, so the controls take about
            // 1.1/3.1 of the free width. Otherwise the controls Row has no weight: it is measured
            // at its natural size first, and the info row fills the rest.
            if (wide) {
                IconButton(onClick = onShuffle) {
                    Icon(Icons.Default.Shuffle, contentDescription = "随机播放", tint = if (state.shuffleEnabled) ResonanceColors.primary else ResonanceColors.muted)
                }
            }
            if (!hidePrevious) {
                TactileMiniSkipButton(Icons.Default.SkipPrevious, "上一首", onPrevious)
            }
            // Compact mode uses a plain IconButton with a 22dp spinner. The non-compact button
            // gets the same buffering-or-preparing condition through `isLoading`.
            if (compact) {
                IconButton(onClick = onPlayPause) {
                    if (state.isBuffering || state.isPreparing) {
                        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(
                            if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                            contentDescription = if (isPlaying) "暂停" else "播放",
                            modifier = Modifier.size(28.dp),
                        )
                    }
                }
            } else {
                TactileMiniPlayButton(isPlaying = isPlaying, onClick = onPlayPause, isLoading = state.isBuffering || state.isPreparing)
            }
            TactileMiniSkipButton(Icons.Default.SkipNext, "下一首", onNext)
            if (wide) {
                IconButton(onClick = onQueue) { Icon(Icons.Default.QueueMusic, contentDescription = "播放队列") }
            }
        }

        // 收藏、更多、音量
        if (wide) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End,
            ) {
                // The current track is passed to the callback. The icon and tint only change after
                // the caller supplies a track whose `isFavorite` has been updated.
                IconButton(onClick = { onFavoriteToggle(track) }) {
                    Icon(
                        if (track.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = "收藏当前歌曲",
                        tint = if (track.isFavorite) ResonanceColors.primary else ResonanceColors.muted,
                    )
                }
                // "More" calls the same `onOpenDetail` as tapping the info area.
                IconButton(onClick = onOpenDetail) { Icon(Icons.Default.MoreHoriz, contentDescription = "更多") }
                // The description is null, so accessibility services announce only the labelled
                // slider after it.
                Icon(Icons.Default.VolumeUp, contentDescription = null, tint = ResonanceColors.muted, modifier = Modifier.size(20.dp))
                // The Slider uses its default 0..1 range, so `state.volume` is expected in that
                // range. Each drag value is forwarded at once, and the thumb only moves when the
                // caller updates `state.volume`.
                Slider(
                    value = state.volume,
                    onValueChange = onVolumeChange,
                    modifier = Modifier.width(88.dp).semantics { contentDescription = "音量" },
                )
            }
        }
    }

    // 进度条
    if (!compact) {
        // This Box is a sibling of the Row in the constraints box, so it overlays the bar's bottom
        // edge rather than adding height. It is only drawn when not compact.
        Box(
            Modifier.align(Alignment.BottomCenter).padding(horizontal = 20.dp).fillMaxWidth().height(3.dp).background(ResonanceColors.divider)
        ) {
            // Clamping keeps bad progress values from overfilling or inverting the bar: 1.2
            // becomes 1 and -0.1 becomes 0.
            val fraction = state.progress.coerceIn(0f, 1f)
            // The fill width is a fraction of the padded track. A progress of 0.25 fills a quarter
            // of the width left after the 20dp padding on each side.
            Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().background(ResonanceColors.primary))
        }
    }
}
