/*
 * Provides the music screen's playback visuals: a looping phase angle, a backdrop tinted from an
 * album's atmosphere colors, and a glass dock surface. The phase function keeps one Animatable
 * across recompositions and drives it from a LaunchedEffect keyed on activity and period,
 * returning it as read-only State.
 */
package com.velvonor.player.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.isActive

@Composable
fun rememberPlaybackVisualPhase(playing: Boolean, periodMillis: Int): State<Float> {
    // Any change to these flags or to periodMillis restarts the effect; while inactive, the phase
    // stays frozen at its last value.
    val active = playing && LocalAppForeground.current && !LocalReducedMotion.current
    val phase = remember { Animatable(0f) }
    LaunchedEffect(active, periodMillis) {
        if (!active) return@LaunchedEffect
        while (isActive) {
            // Each pass advances one full turn linearly over periodMillis; for example, from 0.5
            // it animates to about 6.78, and the wrap returns it to 0.5, so the angle continues
            // without a jump.
            phase.animateTo(
                targetValue = phase.value + (2f * Math.PI.toFloat()),
                animationSpec = tween(durationMillis = periodMillis, easing = LinearEasing),
            )
            // Wrap back into a single turn so the phase stays bounded.
            phase.snapTo(phase.value % (2f * Math.PI.toFloat()))
        }
    }
    return phase.asState()
}

@Composable
fun MusicStageBackdrop(
    albumId: Int,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    atmosphere: AlbumAtmosphere = albumAtmosphere(albumId),
) {
    // A solid canvas goes underneath, then a top-to-bottom gradient fading from the album edge
    // color (8% alpha) through glow (4%) to transparent.
    Box(
        modifier = modifier
            .background(ResonanceColors.canvas)
            .background(
                Brush.verticalGradient(
                    listOf(
                        atmosphere.edge.copy(alpha = .080f),
                        atmosphere.glow.copy(alpha = .040f),
                        Color.Transparent,
                    ),
                ),
            ),
    )
}

@Composable
fun Modifier.musicDock(): Modifier = resonanceGlass(
    shape = RoundedCornerShape(24.dp),
    tonalElevation = 8.dp,
)

fun Modifier.musicSleevePerspective(): Modifier = this
