/*
 * Keeps a lazy lyric list scrolled so the target line sits centered in the viewport. The list
 * state is rebuilt only when the track or the lines' timestamp and text pairs change, and it
 * starts at the active line. FollowLyric relaunches when its inputs change and watches the layout,
 * calling centerLyric when viewport bounds, width or the target item's size change.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import com.velvonor.player.design.ResonanceMotionTokens
import com.velvonor.player.model.LyricLine
import kotlin.math.abs
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull

@Composable
internal fun rememberLyricListState(trackId: String, lines: List<LyricLine>, activeIndex: Int): LazyListState {
    // Comparing pairs by value means a new list with equal contents keeps the existing scroll
    // state.
    val linesKey = remember(lines) { lines.map { it.timestampMs to it.text } }
    // activeIndex only sets the starting position, and -1 starts at the top.
    return remember(trackId, linesKey) { LazyListState(firstVisibleItemIndex = activeIndex.coerceAtLeast(0)) }
}

// Offset from the viewport start at which an item of the given size sits centered.
internal fun lyricCenterOffset(itemSize: Int, viewportStart: Int, viewportEnd: Int): Int =
    viewportStart + ((viewportEnd - viewportStart - itemSize).coerceAtLeast(0) / 2)

internal suspend fun LazyListState.centerLyric(targetIndex: Int, animate: Boolean) {
    // Out-of-range targets, including -1 or any index into an empty list, are ignored.
    if (targetIndex !in 0 until layoutInfo.totalItemsCount) return
    // Bring an off-screen item into view first, estimating its size from the first visible item.
    if (layoutInfo.visibleItemsInfo.none { it.index == targetIndex }) {
        val first = layoutInfo.visibleItemsInfo.firstOrNull()
        // With no visible item the size is taken as 0. For a viewport of 0..800 the offset is then
        // 400, placing the item's top edge at the center.
        val itemSize = first?.size ?: 0
        val offset = lyricCenterOffset(itemSize, layoutInfo.viewportStartOffset, layoutInfo.viewportEndOffset)
        if (animate) animateScrollToItem(targetIndex, -offset)
        else scrollToItem(targetIndex, -offset)
    }
    val measured = layoutInfo
    val item = measured.visibleItemsInfo.firstOrNull { it.index == targetIndex } ?: return
    // Example: offset 500, size 60, viewport 0..800 gives a center offset of 370, so the list
    // scrolls forward 130px.
    val target = item.offset - lyricCenterOffset(item.size, measured.viewportStartOffset, measured.viewportEndOffset)
    // Differences of one pixel or less are treated as already centered.
    if (abs(target) <= 1) return
    if (animate) animateScrollBy(target.toFloat(), ResonanceMotionTokens.playerSpec) else scrollBy(target.toFloat())
}

@Composable
internal fun FollowLyric(
    listState: LazyListState,
    targetIndex: Int,
    enabled: Boolean,
    reducedMotion: Boolean,
    key: Any?,
    version: Int = 0,
) {
    // Resets with a new list state, so that list's first positioning jumps.
    var positioned by remember(listState) { mutableStateOf(false) }
    LaunchedEffect(listState, targetIndex, enabled, reducedMotion, key, version) {
        if (!enabled || targetIndex < 0) return@LaunchedEffect
        // Wait one frame so the list has been laid out.
        withFrameNanos {}
        snapshotFlow {
            val info = listState.layoutInfo
            // Emits null until the target exists and the viewport has height. A size of -1 marks a
            // target that is not yet visible.
            if (targetIndex >= info.totalItemsCount || info.viewportSize.height == 0) null else {
                val item = info.visibleItemsInfo.firstOrNull { it.index == targetIndex }
                listOf(info.viewportStartOffset, info.viewportEndOffset, info.viewportSize.width, item?.size ?: -1)
            }
        }.filterNotNull().distinctUntilChanged().collectLatest {
            // The first positioning jumps; later ones animate unless motion is reduced.
            val animate = positioned && !reducedMotion
            // Set before scrolling, so later emissions animate even if collectLatest cancels this
            // scroll.
            positioned = true
            listState.centerLyric(targetIndex, animate)
        }
    }
}
