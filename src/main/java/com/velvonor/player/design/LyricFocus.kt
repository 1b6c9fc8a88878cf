/*
 * Adds an animated focus highlight to a lyric line: a fill and a 1.dp border, both tinted from the
 * notice color, fade in when focused and fade back to transparent when not, over the same
 * motionDuration(160) tween.
 */
package com.velvonor.player.design

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun Modifier.lyricFocus(focused: Boolean): Modifier {
    val notice = ResonanceColors.notice
    // Dark theme gets a stronger fill (0.14 alpha against 0.10 in light); unfocused always targets
    // Transparent, whatever the theme.
    val fillTarget = when {
        !focused -> Color.Transparent
        ResonanceColors.isDark() -> notice.copy(alpha = 0.14f)
        else -> notice.copy(alpha = 0.10f)
    }
    val fill by animateColorAsState(
        targetValue = fillTarget,
        animationSpec = tween(durationMillis = motionDuration(160), delayMillis = 0)
        ,
        label = "lyricFocusFill",
    )
    val edge by animateColorAsState(
        targetValue = if (focused) notice.copy(alpha = 0.24f) else Color.Transparent,
        animationSpec = tween(durationMillis = motionDuration(160), delayMillis = 0)
        ,
        label = "lyricFocusEdge",
    )
    val shape = RoundedCornerShape(14.dp)
    // The border is applied after the background, so the edge draws over the fill, and both follow
    // the same 14.dp shape.
    return background(fill, shape).border(1.dp, edge, shape)
}
