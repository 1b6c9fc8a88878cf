package com.velvonor.player.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.LocalAppForeground
import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.design.ResonanceColors
import kotlin.math.PI
import kotlin.math.sin

// Shows a static icon when not playing, when motion is reduced or when the app is in the background.
@Composable
fun NowPlayingIndicator(isPlaying: Boolean) {
    if (!isPlaying || LocalReducedMotion.current || !LocalAppForeground.current) {
        Icon(
            imageVector = Icons.Default.GraphicEq,
            contentDescription = "当前曲目",
            tint = ResonanceColors.primary,
            modifier = Modifier.size(18.dp),
        )
        return
    }

    // The transition is only created once the early return is passed. When the row switches to the
    // static icon, the transition leaves composition and its animation stops.
    val transition = rememberInfiniteTransition(label = "playingBars")
    // Phase sweeps one full sine period (0 to 2π) every 1200ms with linear easing. Since sin(2π)
    // equals sin(0), the restart of each loop shows no jump.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = (PI * 2).toFloat(),
        animationSpec = infiniteRepeatable(animation = tween(durationMillis = 1_200, easing = LinearEasing)),
        label = "playingPhase",
    )
    val primary = ResonanceColors.primary
    Canvas(
        modifier = Modifier
            .width(18.dp)
            .height(16.dp)
            .semantics {
                contentDescription = "正在播放"
            },
    ) {
        val barWidth = 3.dp.toPx()
        val barGap = 5.dp.toPx()
        repeat(4) { index ->
            val wave = sin(phase + index * 1.2f) + 1f
            // wave is in 0..2, so the factor runs from 0.24 (wave 0) to 1.0 (wave 2). The coerceIn
            // bounds never bind. On the 16dp canvas, a bar is 3.84dp to 16dp tall. Bars grow up
            // from the bottom edge because topLeft.y is size.height - height.
            val height = size.height * (wave * 0.38f + 0.24f).coerceIn(0.2f, 1f)
            // Bars start 5dp apart and are 3dp wide, leaving 2dp gaps. The last bar (index 3)
            // starts at 15dp and ends at 18dp, exactly the canvas width. Changing the count, gap
            // or width needs the canvas width changed too.
            val x = index * barGap
            drawRoundRect(
                color = primary,
                topLeft = Offset(x, size.height - height),
                size = Size(barWidth, height),
                cornerRadius = CornerRadius(barWidth / 2),
            )
        }
    }
}
