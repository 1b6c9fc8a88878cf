/*
 * Builds the player's circular control buttons and two slider variants in Compose. Each button
 * pairs an outer clickable box, kept at least 48dp and holding the semantics and ripple, with an
 * inner visual disc that shrinks while pressed unless reduced motion or keyboard input is active.
 * The mini and skip variants delegate to the hero and utility buttons with fixed sizes and colors.
 * Both sliders keep a local scrub value while dragging, so the thumb follows the finger rather
 * than the incoming value, and report the drag through onScrub so the playback scrubber can
 * preview its time text. softConvexDisc is a separate modifier for a shadowed gradient disc.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.velvonor.player.ui.common

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.ResonanceMotionTokens
import com.velvonor.player.design.galleryShadow
import com.velvonor.player.design.motionDuration
import com.velvonor.player.design.rememberPlaybackVisualPhase
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin

/**
 * Returns a modifier chain that draws a circular disc with a shadow and a gradient fill. The
 * shadow's elevation animates between elevation and pressedElevation as pressed changes. The color
 * parameter only tints the shadow; the fill always comes from the theme surfaces.
 */
@Composable
fun Modifier.softConvexDisc(
    pressed: Boolean,
    elevation: Dp = 5.dp,
    pressedElevation: Dp = 2.dp,
    color: Color? = null,
): Modifier {
    // With the defaults, a press animates the elevation from 5dp down to 2dp, and a release
    // animates it back up. The 120ms base duration is passed through motionDuration first.
    val discElevation by animateDpAsState(
        targetValue = if (pressed) pressedElevation else elevation,
        animationSpec = tween(durationMillis = motionDuration(120)),
        label = "discElevation",
    )
    // The shadow alpha is fixed per theme: 0.26 in dark theme and 0.12 in light. Any alpha on the
    // supplied color is replaced.
    val spotColor = (color ?: ResonanceColors.shadow).copy(
        alpha = if (ResonanceColors.isDark()) 0.26f else 0.12f,
    )
    // The layer's CircleShape gives the shadow a round outline. The clip comes after the layer, so
    // it bounds only the gradient background and does not cut off the shadow.
    return graphicsLayer {
            shadowElevation = discElevation.toPx()
            shape = CircleShape
            ambientShadowColor = spotColor
            spotShadowColor = spotColor
        }
        .clip(CircleShape)
        .background(
            brush = Brush.linearGradient(
                colors = listOf(
                    ResonanceColors.canvasElevated,
                    ResonanceColors.canvasElevated,
                    ResonanceColors.soft,
                ),
            ),
        )
}

/**
 * Draws a filled circle that shows a pause or play icon, or a spinner while isLoading is true.
 * Because clickable sits on the outer box, presses, focus and the ripple all cover the full touch
 * area.
 */
@Composable
fun SoftHeroPlayButton(
    isPlaying: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 58.dp,
    isLoading: Boolean = false,
) {
    // One interaction source drives both the clickable and the press and focus flags. That is why
    // the inner disc's scale and border react to the same gestures the outer box receives.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Reduced motion or keyboard input skips the press-scale effect.
    val keyboardMode = LocalReducedMotion.current || LocalInputModeManager.current.inputMode == InputMode.Keyboard
    // A stiff, slightly underdamped spring gives the press a quick squeeze to 94% with little
    // overshoot. When keyboardMode is true, the target stays at 1, so no scale change occurs.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed && !keyboardMode) 0.94f else 1f,
        animationSpec = spring(dampingRatio = 0.75f, stiffness = 1500f),
        label = "playPress",
    )

    // The outer box is at least 48dp even when the visible disc is smaller. For example, the 44dp
    // mini button still gets a 48dp touch target. The label is picked in order: the loading label
    // wins over the playing state.
    Box(
        modifier = modifier
            .size(size.coerceAtLeast(48.dp))
            .semantics { contentDescription = if (isLoading) "加载中" else if (isPlaying) "暂停" else "播放" }
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(),
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {

        // The inner box keeps the requested size, so only the outer box is enlarged for touch. The
        // shadow is applied before the scale layer and clip, so scaling affects the disc but not
        // the shadow.
        Box(
            modifier = Modifier
                .size(size)
                .galleryShadow(shape = CircleShape, elevation = 3.dp)
                .graphicsLayer {
                    scaleX = pressScale
                    scaleY = pressScale
                }
                .clip(CircleShape)
                .background(ResonanceColors.textPrimary)
                .border(if (isFocused) 3.dp else 0.dp, if (isFocused) ResonanceColors.primary else Color.Transparent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Content size steps at 50dp. The default 58dp hero gets a 28dp icon or a 24dp
            // spinner, while the 44dp mini gets 22dp or 18dp. Icon and spinner use the canvas
            // color so they contrast with the textPrimary fill.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(if (size >= 50.dp) 24.dp else 18.dp),
                    color = ResonanceColors.canvas,
                    strokeWidth = if (size >= 50.dp) 2.5.dp else 2.dp,
                )
            } else {
                // contentDescription is null because the outer box already exposes the label. This
                // keeps screen readers from announcing the button twice.
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(if (size >= 50.dp) 28.dp else 22.dp),
                    tint = ResonanceColors.canvas,
                )
            }
        }
    }
}

/**
 * The default description depends on isNext. The button always renders through SoftUtilityButton
 * with a fixed textPrimary tint, so the selected and muted tints never apply to it.
 */
@Composable
fun SoftSkipButton(
    isNext: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 54.dp,
    contentDescription: String = if (isNext) "下一首" else "上一首",
) {
    SoftUtilityButton(
        icon = if (isNext) Icons.Filled.SkipNext else Icons.Filled.SkipPrevious,
        contentDescription = contentDescription,
        onClick = onClick,
        modifier = modifier,
        size = size,
        color = ResonanceColors.textPrimary,
    )
}

/**
 * Draws an icon button with an optional selected state. Selection shows a 12%-alpha background of
 * activeColor, a tinted icon, a small dot below the icon, and an extra accessibility state. The
 * highlight parameter is not read anywhere in the body.
 */
@Composable
fun SoftUtilityButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    isSelected: Boolean = false,
    activeColor: Color = ResonanceColors.primary,
    highlight: Color = ResonanceColors.primary,
    color: Color? = null,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Reduced motion or keyboard input skips the press-scale effect.
    val keyboardMode = LocalReducedMotion.current || LocalInputModeManager.current.inputMode == InputMode.Keyboard
    // The press squeezes the disc only to 98%, using a tween with the exit easing, rather than the
    // hero button's spring. When keyboardMode is true, the target stays at 1.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed && !keyboardMode) 0.98f else 1f,
        animationSpec = tween(
            durationMillis = motionDuration(120),
            easing = ResonanceMotionTokens.exitEasing,
        ),
        label = "utilityPress",
    )

    // As with the hero button, the 48dp floor applies only to the outer touch box. A 36dp mini
    // skip button therefore still responds across 48dp.
    Box(
        modifier = modifier
            .size(size.coerceAtLeast(48.dp))
            .semantics {
                this.contentDescription = contentDescription
                // stateDescription is set only when isSelected is true. An unselected button
                // announces its label alone.
                if (isSelected) stateDescription = "已开启"
            }
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(),
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The focus ring is 2dp here versus 3dp on the hero button. The inner box has no shadow,
        // unlike the hero disc.
        Box(
            modifier = Modifier
                .size(size)
                .graphicsLayer {
                    scaleX = pressScale
                    scaleY = pressScale
                }
                .clip(CircleShape)
                .background(if (isSelected) activeColor.copy(alpha = 0.12f) else Color.Transparent)
                .border(
                    width = if (isFocused) 2.dp else 0.dp,
                    color = if (isFocused) ResonanceColors.primary else Color.Transparent,
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon tint is resolved in order: an explicit color wins, then activeColor when
            // selected, then the muted color. For example, skip buttons pass textPrimary, so they
            // never change tint.
            Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(if (size >= 50.dp) 26.dp else 21.dp),
                    tint = color ?: if (isSelected) activeColor else ResonanceColors.muted,
                )
                // The 3dp spacer and 3dp dot add 6dp below the icon only when selected. The
                // Column's centered arrangement shifts the icon up to make room.
                if (isSelected) {
                    Spacer(Modifier.height(3.dp))
                    Box(
                        modifier = Modifier
                            .size(3.dp)
                            .clip(CircleShape)
                            .background(activeColor),
                    )
                }
            }
        }
    }
}

/**
 * Reuses the hero button at a fixed 44dp. Its outer touch box is raised to 48dp, and its icon and
 * spinner pick the smaller variants because 44dp is below the 50dp threshold.
 */
@Composable
fun SoftMiniPlayButton(
    isPlaying: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
) {
    SoftHeroPlayButton(
        isPlaying = isPlaying,
        onClick = onClick,
        modifier = modifier,
        size = 44.dp,
        isLoading = isLoading,
    )
}

/**
 * Reuses the skip button at 36dp. Its content description therefore falls back to the default for
 * the given direction.
 */
@Composable
fun SoftMiniSkipButton(
    isNext: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SoftSkipButton(
        isNext = isNext,
        onClick = onClick,
        modifier = modifier,
        size = 36.dp,
    )
}

/**
 * Draws a flat slider used for volume. It forwards every drag step through onValueChange, so the
 * caller updates continuously rather than once at release.
 */
@Composable
private fun RefinedSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    onScrub: (Float?) -> Unit = {},
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    val isDragged by interactionSource.collectIsDraggedAsState()
    val accent = ResonanceColors.primary
    val track = ResonanceColors.dividerStrong
    // While a drag is in progress, the thumb shows scrubValue instead of value. This stops updates
    // arriving from the caller mid-drag from pulling the thumb away. Either value is clamped to
    // 0..1 before display.
    var isScrubbing by remember { mutableStateOf(false) }
    var scrubValue by remember { mutableFloatStateOf(value) }
    val displayValue = (if (isScrubbing) scrubValue else value).coerceIn(0f, 1f)

    Slider(
        value = displayValue,
        onValueChange = { newValue ->
            isScrubbing = true
            scrubValue = newValue
            onScrub(newValue)
            onValueChange(newValue)
        },
        onValueChangeFinished = {
            isScrubbing = false
            onScrub(null)
        },
        interactionSource = interactionSource,
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .semantics { this.contentDescription = contentDescription },
        thumb = {
            Box(
                modifier = Modifier.size(width = 20.dp, height = 48.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The thumb border grows from 2dp to 3dp whenever the slider is focused, pressed
                // or dragged. The 48dp-tall wrapper box centers the 16dp dot on the track.
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .galleryShadow(shape = CircleShape, elevation = 3.dp)
                        .clip(CircleShape)
                        .background(accent)
                        .border(
                            width = if (isFocused || isPressed || isDragged) 3.dp else 2.dp,
                            color = MaterialTheme.colorScheme.surface,
                            shape = CircleShape,
                        ),
                )
            }
        },
        track = { sliderState ->
            Canvas(modifier = Modifier.fillMaxWidth().height(4.dp)) {
                // The track is mirrored by swapping its endpoints. In RTL, start is the full width
                // and end is 0. For example, with a 200px width and a value of 0.25, active is 150
                // in RTL and 50 in LTR.
                val start = if (layoutDirection == LayoutDirection.Rtl) size.width else 0f
                val end = size.width - start
                val y = size.height / 2
                drawLine(track, Offset(start, y), Offset(end, y), strokeWidth = size.height, cap = StrokeCap.Round)
                val active = start + (end - start) * sliderState.value
                drawLine(accent, Offset(start, y), Offset(active, y), strokeWidth = size.height, cap = StrokeCap.Round)
            }
        },
    )
}

/**
 * Draws the playback slider with a sine-wave played section and a thinner wavy remainder. Unlike
 * RefinedSlider, it reports a seek through onValueChange only once, when the drag finishes. When
 * isFlat is true, it draws straight lines with a tiny thumb instead.
 */
@Composable
private fun WavySlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    onScrub: (Float?) -> Unit = {},
    isPlaying: Boolean = false,
    isFlat: Boolean = false,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    val isDragged by interactionSource.collectIsDraggedAsState()
    val accent = ResonanceColors.primary
    val track = ResonanceColors.dividerStrong
    var isScrubbing by remember { mutableStateOf(false) }
    var scrubValue by remember { mutableFloatStateOf(value) }
    val displayValue = (if (isScrubbing) scrubValue else value).coerceIn(0f, 1f)
    val density = LocalDensity.current
    val waveStroke = with(density) { 2.4.dp.toPx() }
    val remainingStroke = with(density) { 1.4.dp.toPx() }
    val amplitude = with(density) { 2.2.dp.toPx() }
    val wavelength = with(density) { 34.dp.toPx() }
    // The flat style passes playing = false here, as does the not-playing state. Subtracting
    // playbackPhase inside waveY shifts the wave along x as this value changes.
    val playbackPhase by rememberPlaybackVisualPhase(
        playing = isPlaying && !isFlat,
        periodMillis = 3_600,
    )
    // Both paths are remembered and reset on each draw. This reuses the same objects across frames
    // instead of allocating new ones.
    val wavePath = remember { Path() }
    val remainingPath = remember { Path() }

    // Drag steps update only the local scrub value and the onScrub preview. On finish, the final
    // scrubValue is sent once, then the preview is cleared with null.
    Slider(
        value = displayValue,
        onValueChange = { newValue ->
            isScrubbing = true
            scrubValue = newValue
            onScrub(newValue)
        },
        onValueChangeFinished = {
            if (isScrubbing) onValueChange(scrubValue)
            isScrubbing = false
            onScrub(null)
        },
        interactionSource = interactionSource,
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .semantics { this.contentDescription = contentDescription },
        thumb = {
            val thumbHovered = isFocused || isPressed || isDragged
            val thumbSize = when {
                // Order matters here: the hover check is nested inside the flat case. A flat
                // slider shows a 4dp dot at rest but still grows to 17dp while hovered.
                isFlat && !thumbHovered -> 4.dp
                thumbHovered -> 17.dp
                else -> 14.dp
            }
            Box(
                modifier = Modifier.size(width = 24.dp, height = 48.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(thumbSize)
                        .galleryShadow(shape = CircleShape, elevation = 2.dp)
                        .clip(CircleShape)
                        .background(accent)
                        .border(2.dp, if (ResonanceColors.isDark()) Color(0xFFE4ECE8) else Color.White, CircleShape),
                )
            }
        },
        track = { sliderState ->
            val mirror = if (LocalLayoutDirection.current == LayoutDirection.Rtl) -1f else 1f
            Canvas(modifier = Modifier.fillMaxWidth().height(24.dp).graphicsLayer { scaleX = mirror }) {
                // RTL is handled by mirroring the whole canvas with scaleX = -1. The drawing code
                // below can therefore always run left to right, from 0 to progressX.
                val widthPx = size.width
                val centerY = size.height / 2f
                // A zero-width layout returns early. This skips path building and avoids dividing
                // into an empty range.
                if (widthPx <= 0f) return@Canvas
                val progressX = (sliderState.value * widthPx).coerceIn(0f, widthPx)
                val lineStroke = 4.dp.toPx()

                // The wave fades out near both track ends and around the playhead.
                fun waveY(x: Float): Float {
                    // damp rises linearly from 0 at each end to 1 at 10dp inward. stopDamp is 0 at
                    // the playhead and reaches 1 at 0.35 × 34dp ≈ 11.9dp away. As a result, the
                    // curve flattens to centerY at both ends and at the thumb.
                    val damp = min(1f, x / 10.dp.toPx()) * min(1f, (widthPx - x) / 10.dp.toPx())
                    val stopDamp = min(1f, abs(x - progressX) / (0.35f * wavelength))
                    val phase = (x / wavelength) * (2f * Math.PI.toFloat()) - playbackPhase
                    return centerY + amplitude * stopDamp * damp * sin(phase)
                }

                if (isFlat) {
                    drawLine(track, Offset(0f, centerY), Offset(widthPx, centerY), strokeWidth = lineStroke, cap = StrokeCap.Round)
                    drawLine(accent, Offset(0f, centerY), Offset(progressX, centerY), strokeWidth = lineStroke, cap = StrokeCap.Round)
                    return@Canvas
                }

                // The curve is sampled every 3dp, and the last sample is clamped to the boundary.
                // For example, with progressX = 100px and a 9px step, the samples fall at 9, 18,
                // …, 99, then 100.
                val step = 3.dp.toPx()
                // The played path starts at (0, centerY), which equals waveY(0) because damp is 0
                // there. When progressX is 0, nothing is drawn.
                if (progressX > 0f) {
                    wavePath.reset()
                    wavePath.moveTo(0f, centerY)
                    var x = 0f
                    while (x < progressX) {
                        x = minOf(progressX, x + step)
                        wavePath.lineTo(x, waveY(x))
                    }
                    drawPath(
                        path = wavePath,
                        color = accent,
                        style = Stroke(width = waveStroke, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
                // The remaining path starts at waveY(progressX), which is centerY because stopDamp
                // is 0 at the playhead. This lets both paths meet at the thumb without a visible
                // step.
                if (progressX < widthPx) {
                    remainingPath.reset()
                    remainingPath.moveTo(progressX, waveY(progressX))
                    var x = progressX
                    while (x < widthPx) {
                        x = minOf(widthPx, x + step)
                        remainingPath.lineTo(x, waveY(x))
                    }
                    drawPath(
                        path = remainingPath,
                        color = track,
                        style = Stroke(width = remainingStroke, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
            }
        },
    )
}

/**
 * Combines the wavy slider with a row showing the current and total time. While dragging, the
 * left-hand time follows the thumb through previewProgress. Seeks reach onSeek only when the drag
 * ends.
 */
@Composable
fun SoftRefinedPlaybackScrubber(
    progress: Float,
    durationText: String,
    onSeek: (Float) -> Unit,
    formatPosition: (duration: String, progress: Float) -> String,
    modifier: Modifier = Modifier,
    isPlaying: Boolean = false,
    isFlat: Boolean = false,
) {
    // previewProgress is non-null only between a drag step and the drag's end, because WavySlider
    // sends null when the drag finishes. At all other times, the label follows progress.
    var previewProgress by remember { mutableStateOf<Float?>(null) }
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        WavySlider(
            value = progress,
            onValueChange = onSeek,
            contentDescription = "播放进度",
            onScrub = { previewProgress = it },
            isPlaying = isPlaying,
            isFlat = isFlat,
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            val displayProgress = (previewProgress ?: progress).coerceIn(0f, 1f)
            // The tnum font feature requests tabular digits. Each digit then takes the same width,
            // so the time text does not shift as its value changes.
            val timeStyle = MaterialTheme.typography.labelMedium.copy(fontFeatureSettings = "tnum")
            Text(
                text = formatPosition(durationText, displayProgress),
                color = ResonanceColors.muted,
                style = timeStyle,
            )
            Text(
                text = durationText,
                color = ResonanceColors.muted,
                style = timeStyle,
            )
        }
    }
}

/**
 * Wraps RefinedSlider without an onScrub handler. Volume changes flow to onVolumeChange on every
 * drag step, and the displayed value is clamped to 0..1.
 */
@Composable
fun SoftRefinedVolumeSlider(
    volume: Float,
    onVolumeChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    RefinedSlider(
        value = volume,
        onValueChange = onVolumeChange,
        contentDescription = "音量",
        modifier = modifier,
    )
}
