/*
 * Turns a horizontal drag on a composable into a move to the neighbouring page out of count pages,
 * with the content sliding after the finger meanwhile. swipePageTarget decides from a drag's
 * distance, and optionally its velocity, which neighbour the drag reaches, if any. The modifier
 * follows one pointer per gesture and waits until the drag is clearly horizontal. It then shifts
 * the content through the shared dragOffset Animatable. On release it asks swipePageTarget for a
 * page and passes that page to onSelect.
 */
package com.velvonor.player.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.LocalReducedMotion
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch

/**
 * Returns null when threshold is not positive, when neither test passes, or when the neighbour
 * falls outside 0 until count. For example, index 2, count 5, distance -60 and threshold 50 give
 * 3, while index 0 with distance +60 gives -1, which becomes null.
 */
internal fun swipePageTarget(
    index: Int,
    count: Int,
    distance: Float,
    threshold: Float,
    velocity: Float = 0f,
    velocityThreshold: Float = Float.MAX_VALUE,
): Int? {
    if (threshold <= 0f) return null
    val passedDistance = kotlin.math.abs(distance) >= threshold
    // Velocity counts only when it points the same way as the drag. The default velocityThreshold
    // of Float.MAX_VALUE leaves distance as the only test.
    val passedVelocity = velocityThreshold > 0f &&
        kotlin.math.abs(velocity) >= velocityThreshold &&
        velocity * distance > 0f
    if (!passedDistance && !passedVelocity) return null
    // A leftward drag (negative distance) goes to the next index.
    val target = if (distance < 0f) index + 1 else index - 1
    return target.takeIf { it in 0 until count }
}

internal fun Modifier.horizontalPageSwipe(
    index: Int,
    count: Int,
    enabled: Boolean = true,
    onSelect: (Int) -> Unit,
): Modifier = composed {
    // These states let the pointerInput block, which is keyed only on count and the pixel sizes,
    // read the latest index and callback without restarting.
    val currentIndex = rememberUpdatedState(index)
    val selectPage = rememberUpdatedState(onSelect)
    val reduceMotion = LocalReducedMotion.current
    val scope = rememberCoroutineScope()
    val dragOffset = remember { Animatable(0f) }
    val edgeSlop = with(LocalDensity.current) { 20.dp.toPx() }
    val touchSlopPx = with(LocalDensity.current) { 28.dp.toPx() }
    val velocityThreshold = with(LocalDensity.current) { 450.dp.toPx() }
    if (!enabled) return@composed this

    graphicsLayer {
        // With reduced motion the content stays still, but swipes still change pages.
        translationX = if (reduceMotion) 0f else dragOffset.value
    }.pointerInput(count, edgeSlop, touchSlopPx, velocityThreshold) {
        awaitEachGesture {
            // Tracking still starts even when a child has already consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            // Touches that start inside the edge zones are left alone.
            if (down.position.x < edgeSlop || down.position.x > size.width - edgeSlop) return@awaitEachGesture
            var total = Offset.Zero
            var active = false
            val startIndex = currentIndex.value
            // This keeps the commit distance between the slop and twice the slop. With a slop of
            // 70px, a width of 1000 gives 120, and a width of 400 gives 70.
            val commitDistance = max(touchSlopPx, min(size.width * 0.12f, touchSlopPx * 2f))
            val velocityTracker = VelocityTracker()
            velocityTracker.addPosition(down.uptimeMillis, down.position)
            while (true) {
                val event = awaitPointerEvent()
                val pressed = event.changes.count { it.pressed }
                // A second finger cancels the swipe and springs the content back.
                if (pressed > 1) {
                    scope.launch { dragOffset.animateTo(0f, spring(dampingRatio = 0.82f, stiffness = 400f)) }
                    break
                }
                val change = event.changes.firstOrNull { it.id == down.id }
                if (change == null) {
                    scope.launch { dragOffset.animateTo(0f, spring(dampingRatio = 0.82f, stiffness = 400f)) }
                    break
                }
                // If the page changed from elsewhere during the gesture, the drag no longer
                // applies and is dropped.
                if (change.isConsumed || currentIndex.value != startIndex) {
                    scope.launch { dragOffset.animateTo(0f, spring(dampingRatio = 0.82f, stiffness = 400f)) }
                    break
                }
                velocityTracker.addPosition(change.uptimeMillis, change.position)
                total += change.positionChange()
                if (change.pressed) {
                    if (!active) {
                        // A mostly vertical drag is left to other handlers.
                        if (abs(total.y) > viewConfiguration.touchSlop && abs(total.y) >= abs(total.x)) return@awaitEachGesture
                        // Between the two slop tests no decision is made yet, and the loop keeps
                        // collecting movement.
                        if (abs(total.x) > viewConfiguration.touchSlop && abs(total.x) > abs(total.y) * 1.25f) {
                            // A threshold of 1 only checks that a neighbour exists in the drag
                            // direction. On the first page a rightward drag is left to other
                            // handlers.
                            active = swipePageTarget(startIndex, count, total.x, threshold = 1f) != null
                            if (!active) return@awaitEachGesture
                        }
                    }
                    if (active) {
                        change.consume()
                        if (!reduceMotion) {
                            // Dragging towards a missing page only follows the finger partly.
                            val resistance = if ((total.x < 0f && startIndex < count - 1) || (total.x > 0f && startIndex > 0)) 1f else 0.32f
                            scope.launch { dragOffset.snapTo(total.x * resistance) }
                        }
                    }
                } else {
                    if (active) {
                        change.consume()
                        val target = swipePageTarget(
                            startIndex,
                            count,
                            total.x,
                            commitDistance,
                            velocityTracker.calculateVelocity().x,
                            velocityThreshold,
                        )
                        if (target != null) {
                            // The offset is reset before selecting so the new page does not appear
                            // shifted.
                            scope.launch { dragOffset.snapTo(0f) }
                            selectPage.value(target)
                        } else {
                            scope.launch { dragOffset.animateTo(0f, spring(dampingRatio = 0.82f, stiffness = 400f)) }
                        }
                    }
                    // Any release ends the gesture, whether or not it was a swipe.
                    break
                }
            }
        }
    }
}
