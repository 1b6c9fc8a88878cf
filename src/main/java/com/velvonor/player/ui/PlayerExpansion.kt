/*
 * Animates a player sheet between a small source rectangle and the full screen, driven by one
 * PlayerExpansionState shared through a composition local. The source and artwork modifiers record
 * the coordinates of the source, the source artwork and the target artwork, and ask the state to
 * recompute its bounds. The layout interpolates the sheet rectangle, scrim, background scale and a
 * flying artwork copy by state.fraction. A vertical drag changes the fraction, and on release it
 * either asks the caller to flip expanded or settles back. Reduced motion or keyboard input
 * suppresses the flying artwork.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.immersivePlayerColors
import com.velvonor.player.model.Track
import kotlinx.coroutines.launch

@Composable
fun Modifier.playerExpansionSource(artwork: Boolean = false): Modifier {
    // Without a surrounding PlayerExpansionLayout the modifier is returned unchanged.
    val state = LocalPlayerExpansion.current
        ?: return this

    // The artwork flag picks which source coordinates are stored before the bounds are recomputed.
    // The fade reaches zero at fraction 1/6; at fraction 0.1 alpha is 1 - 0.6 = 0.4.
    return this.onGloballyPositioned { coords ->
        if (artwork) {
            state.sourceArtworkCoordinates = coords
        } else {
            state.sourceCoordinates = coords
        }
        state.updateSourceBounds()
    }
    .graphicsLayer {
        // Fade out the source as the player expands.
        alpha = (1f - state.fraction * 6f).coerceIn(0f, 1f)
    }
}

@Composable
fun Modifier.playerExpansionArtwork(): Modifier {
    val state = LocalPlayerExpansion.current
        ?: return this

    val reducedMotion = LocalReducedMotion.current

    // When instant, no flying copy is drawn, so the real artwork must stay visible.
    val instant = reducedMotion ||
        LocalInputModeManager.current.inputMode == InputMode.Keyboard

    // Clears the target so the state keeps no artwork coordinates from a player that has left
    // composition.
    DisposableEffect(state) {
        onDispose {
            state.targetArtwork = null
            state.targetArtworkCoordinates = null
        }
    }

    return this.onGloballyPositioned { coords ->
        state.targetArtworkCoordinates = coords
        state.updateTargetBounds()
    }
    .graphicsLayer {
        // The real artwork is hidden only while the flying copy is drawn, mirroring the layout's
        // canFlyArtwork condition plus !settled, so the two never show at once.
        alpha = if (
            !instant &&
            state.fraction > 0f &&
            state.fraction < 1f &&
            state.canFlyArtwork &&
            !state.settled
        ) {
            0f
        } else {
            1f
        }
    }
}

/**
 * Velocity is in px/s; /1000 gives px/ms, and 0.995/(1-0.995) = 199 sums a decay of 0.995 per ms
 * into extra px, divided by travel into fraction. With fraction 0.9, travel 1000 and 1000 px/s
 * downward, the result is 0.9 - 0.199 = 0.701 < 0.72, so it dismisses; at 500 px/s it gives 0.8005
 * and stays open. Travel is floored at 1 to avoid dividing by zero.
 */
fun shouldDismissPlayer(fraction: Float, velocityPx: Float, travelPx: Float): Boolean {
    // Project where the fling would come to rest, in units of the drag travel.
    val projected = fraction - velocityPx / 1_000f * 0.995f / (1f - 0.995f) / travelPx.coerceAtLeast(1f)
    return projected < 0.72f
}

@Composable
fun PlayerExpansionLayout(
    expanded: Boolean,
    track: Track?,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    background: @Composable () -> Unit,
    player: @Composable (immersive: Boolean) -> Unit,
) {
    val state = remember { PlayerExpansionState() }
    val keyboard = LocalInputModeManager.current.inputMode == InputMode.Keyboard
    val reducedMotion = LocalReducedMotion.current
    val reducedMotionOrKeyboard = reducedMotion || keyboard
    // The gesture block is keyed only on state and is not restarted, so its lambdas read these
    // holders to see current values.
    val latestExpanded = rememberUpdatedState(expanded)
    val latestOnExpandedChange = rememberUpdatedState(onExpandedChange)
    val latestReducedMotion = rememberUpdatedState(reducedMotionOrKeyboard)
    val latestKeyboard = rememberUpdatedState(keyboard)
    val sheetScope = rememberCoroutineScope()
    // Keeps the player composed through the collapse; it is cleared only after settle returns with
    // expanded false.
    var mounted by remember { mutableStateOf(expanded) }
    val density = LocalDensity.current
    val handoffBackground = ResonanceColors.canvasElevated
    // Keyed on the flag because it is captured as a plain value; fraction and state.canFlyArtwork
    // are tracked as state reads.
    val canFlyArtwork by remember(reducedMotionOrKeyboard) {
        derivedStateOf { !reducedMotionOrKeyboard && state.fraction > 0f && state.fraction < 1f && state.canFlyArtwork }
    }

    // Mounts first and, except with keyboard input, waits two frames so the player's positioning
    // callbacks report target bounds before settling.
    LaunchedEffect(expanded, reducedMotionOrKeyboard, keyboard) {
        if (expanded && !mounted) {
            mounted = true
            if (!keyboard) {
                // Give the newly mounted player two frames to lay out before settling.
                withFrameNanos {}
                withFrameNanos {}
            }
        }
        state.settle(expanded, reducedMotionOrKeyboard, immediate = keyboard)
        if (!expanded) mounted = false
    }

    val gestureModifier = Modifier.pointerInput(state) {
        val velocityTracker = VelocityTracker()
        var dragOffset = Offset.Zero

        // Velocity is tracked on the accumulated drag offset, starting from zero at each drag
        // start; starting a drag stops any running animation so the finger takes over.
        detectDragGestures(
            orientationLock = Orientation.Vertical,
            onDragStart = { _, change, _ ->
                velocityTracker.resetTracking()
                dragOffset = Offset.Zero
                velocityTracker.addPosition(change.uptimeMillis, dragOffset)
                state.beginDrag()
                sheetScope.launch { state.animation.stop() }
            },
            onDragEnd = { change ->
                velocityTracker.addPosition(change.uptimeMillis, dragOffset)
                val velocityY = velocityTracker.calculateVelocity().y
                val close = shouldDismissPlayer(state.fraction, velocityY, state.travel)
                sheetScope.launch {
                    state.endDrag()
                    // !close is the wanted expanded value. If it differs from the current one, the
                    // release velocity (fraction per second, sign flipped so upward is positive)
                    // is stored and the caller is asked to change expanded, and the LaunchedEffect
                    // then settles. Otherwise it settles here. For example -800 px/s over travel
                    // 1600 gives 0.5.
                    if (!close != latestExpanded.value) {
                        state.releaseVelocity = -velocityY / state.travel
                        latestOnExpandedChange.value(!close)
                    } else {
                        state.settle(latestExpanded.value, latestReducedMotion.value, -velocityY / state.travel, latestKeyboard.value)
                    }
                }
            },
            onDragCancel = {
                sheetScope.launch { state.settle(latestExpanded.value, latestReducedMotion.value, 0f, latestKeyboard.value) }
            },
            onDrag = { change, dragAmount ->
                change.consume()
                dragOffset += Offset(0f, dragAmount.y)
                velocityTracker.addPosition(change.uptimeMillis, dragOffset)
                state.dragBy(dragAmount.y)
            },
        )
    }

    // Descendants reach the state and the drag modifier only inside this provider.
    CompositionLocalProvider(
        LocalPlayerExpansion provides state,
        LocalPlayerDismissGesture provides gestureModifier,
    ) {
        BoxWithConstraints(modifier.fillMaxSize()) {
            val width = with(density) { maxWidth.toPx() }
            val height = with(density) { maxHeight.toPx() }
            val full = Rect(0f, 0f, width, height)
            // Without reported source bounds, the bottom tenth of the screen is used as the
            // source.
            val source = state.sourceBounds ?: Rect(0f, height * 0.9f, width, height)
            // Travel is the source top but at least half the height: with height 2000, a top of
            // 1850 gives 1850, and a top of 400 gives 1000.
            state.travel = source.top.coerceAtLeast(height * 0.5f)

            Box(Modifier.fillMaxSize().graphicsLayer {
                // While collapsing, the background shrinks to 96% at fraction 1 and is clipped to
                // rounded corners only when fraction > 0.
                val scale = if (expanded) 1f else 1f - state.fraction * 0.04f
                scaleX = scale; scaleY = scale; shape = RoundedCornerShape(24.dp); clip = !expanded && state.fraction > 0f
            }) {
                Box(Modifier.fillMaxSize().onGloballyPositioned { state.backgroundCoordinates = it; state.updateSourceBounds() }) { background() }
            }

            if (mounted && track != null) {
                // Scrim opacity follows fraction; tapping it collapses the player, with no ripple.
                Box(Modifier.fillMaxSize().graphicsLayer { alpha = state.fraction }.background(Color.Black.copy(.32f)).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onExpandedChange(false) })
                Box(
                    Modifier.fillMaxSize().graphicsLayer {
                        // While expanded the sheet sits at full bounds at once and fades in by
                        // fraction. While collapsing it shrinks toward the source and stays opaque
                        // until fraction reaches 0. The corner radius goes from 30dp at fraction 0
                        // to 0 at fraction 1.
                        val r = if (expanded) full else lerp(source, full, state.fraction)
                        translationX = r.left; translationY = r.top
                        val w = r.right - r.left; val h = r.bottom - r.top
                        val radius = with(density) { 30.dp.toPx() } * (1f - state.fraction)
                        shape = PlayerClip(w, h, radius); clip = true; alpha = if (expanded) state.fraction else if (state.fraction > 0f) 1f else 0f
                    }
                        .testTag("player-expansion")
                        .drawBehind { drawRect(lerp(handoffBackground, immersivePlayerColors.canvas, state.fraction)) }
                ) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .onGloballyPositioned { state.playerCoordinates = it; state.updateTargetBounds() }
                            .graphicsLayer { alpha = if (expanded) 1f else (state.fraction / 0.65f).coerceIn(0f, 1f) }
                    ) {
                        // The player is told it is immersive only once the state has settled.
                        player(state.settled)
                    }
                }
                if (canFlyArtwork) {
                    // The forced reads assume both artwork bounds are set whenever canFlyArtwork
                    // is true; a null here would throw.
                    val start = state.sourceArtwork!!
                    val end = state.targetArtwork!!
                    val endWidth = with(density) { (end.right - end.left).toDp() }
                    // The copy is laid out at its end size and scaled from the top-left corner, so
                    // at fraction 1 the scale is 1. The drag modifier lets drags on the copy move
                    // the sheet.
                    Box(
                        Modifier
                            .size(endWidth)
                            .then(gestureModifier)
                            .graphicsLayer {
                                val r = lerp(start, end, state.fraction)
                                transformOrigin = TransformOrigin(0f, 0f)
                                translationX = r.left; translationY = r.top
                                scaleX = (r.right - r.left) / (end.right - end.left)
                                scaleY = (r.bottom - r.top) / (end.bottom - end.top)
                                shadowElevation = with(density) { 16.dp.toPx() } * state.fraction
                                // The 9dp to 14dp radius is divided by scaleX so it keeps its
                                // on-screen size after scaling; the floor of 0.01 avoids dividing
                                // by zero.
                                shape = RoundedCornerShape((state.fraction * 5f + 9f).dp / scaleX.coerceAtLeast(.01f)); clip = true
                            }
                            .testTag("player-transition-artwork")
                    ) { AlbumArtwork(track.artworkSeed, Modifier.fillMaxSize(), 0.dp, track.artworkPath, track.sourceUri) }
                }
            }
        }
    }
}

/**
 * A null default makes the expansion modifiers do nothing outside the layout.
 */
private val LocalPlayerExpansion = staticCompositionLocalOf<PlayerExpansionState?> { null }

private val LocalPlayerDismissGesture = staticCompositionLocalOf<Modifier> { Modifier }

/**
 * Children attach this to make a region drive the expand and dismiss drag; outside the layout it
 * is a plain Modifier.
 */
@Composable
fun playerDismissGestureModifier(): Modifier = LocalPlayerDismissGesture.current
