/*
 * Tracks how far a player is expanded from a source element by combining an animated progress
 * value with a drag override. While a drag runs, dragFraction supplies the fraction; endDrag hands
 * it to the animation, and settle then animates or snaps to fully open or closed. Velocity from an
 * interrupted settle is carried into the next one. Layout coordinates set by the UI become
 * rectangles only when the update methods run, and both artwork rectangles must be non-empty
 * before the artwork can fly.
 */
package com.velvonor.player.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import com.velvonor.player.design.ResonanceMotionTokens

class PlayerExpansionState {
    val animation = Animatable(0f)

    // Velocity of the last running settle animation; kept if it was interrupted.
    private var carriedVelocity = 0f

    /**
     * Non-null only during a drag, when it overrides the animation value in fraction.
     */
    private var dragFraction: Float? by mutableStateOf(null)

    val fraction: Float get() = (dragFraction ?: animation.value).coerceIn(0f, 1f)

    var settled by mutableStateOf(false)

    var sourceBounds: Rect? by mutableStateOf(null)

    var sourceArtwork: Rect? by mutableStateOf(null)

    var targetArtwork: Rect? by mutableStateOf(null)

    var releaseVelocity: Float? = null

    /**
     * Pixels of drag that make a full 0-to-1 change; with travel 800, a delta of 200 lowers the
     * fraction by 0.25.
     */
    var travel = 1f

    var backgroundCoordinates: LayoutCoordinates? = null

    var sourceCoordinates: LayoutCoordinates? = null

    var sourceArtworkCoordinates: LayoutCoordinates? = null

    var playerCoordinates: LayoutCoordinates? = null

    var targetArtworkCoordinates: LayoutCoordinates? = null

    val canFlyArtwork: Boolean
        get() {
            val source = sourceArtwork
            val target = targetArtwork
            return source != null &&
                source.width > 0f &&
                source.height > 0f &&
                target != null &&
                target.width > 0f &&
                target.height > 0f
        }

    fun updateSourceBounds() {
        // Rectangles are measured relative to the background, so detached or missing coordinates
        // leave the previous values in place.
        val background = backgroundCoordinates?.takeIf { it.isAttached } ?: return
        sourceCoordinates?.takeIf { it.isAttached }?.let { source ->
            sourceBounds = background.localBoundingBoxOf(source, false)
        }
        sourceArtworkCoordinates?.takeIf { it.isAttached }?.let { source ->
            sourceArtwork = background.localBoundingBoxOf(source, false)
        }
    }

    fun updateTargetBounds() {
        val player = playerCoordinates?.takeIf { it.isAttached } ?: return
        targetArtworkCoordinates?.takeIf { it.isAttached }?.let { target ->
            targetArtwork = player.localBoundingBoxOf(target, false)
        }
    }

    fun beginDrag() {
        dragFraction = fraction
        settled = false
    }

    fun dragBy(delta: Float) {
        // A positive delta lowers the fraction, and the result is clamped to 0..1.
        dragFraction = ((dragFraction ?: animation.value) - delta / travel).coerceIn(0f, 1f)
    }

    suspend fun endDrag() {
        if (dragFraction != null) {
            // Snapping first makes the animation resume from the dragged position instead of
            // jumping back.
            animation.snapTo(fraction)
            dragFraction = null
        }
    }

    suspend fun settle(
        expanded: Boolean,
        reducedMotion: Boolean,
        velocity: Float? = releaseVelocity,
        immediate: Boolean = false,
    ) {
        // The release velocity is cleared so it applies to one settle only.
        releaseVelocity = null
        settled = false
        endDrag()
        val target = if (expanded) 1f else 0f
        if (immediate) animation.snapTo(target)
        else {
            val spec: AnimationSpec<Float> = if (reducedMotion) tween(90) else ResonanceMotionTokens.playerSpec
            // Reduced motion starts from rest; otherwise an explicit velocity wins over one left
            // by an interrupted settle.
            val initialVelocity = if (reducedMotion) 0f else velocity ?: carriedVelocity
            animation.animateTo(target, spec, initialVelocity) {
                // This is saved each frame, so a cancelled animateTo leaves its velocity behind;
                // the reset below runs only when the animation completes.
                carriedVelocity = this.velocity
            }
        }
        carriedVelocity = 0f
        // This is true only after reaching the expanded end.
        settled = expanded
    }
}
