/*
 * Design constants for the gallery look: fixed corner radii plus colors whose @Composable getters
 * are read again on each access and switch on ResonanceColors.isDark().
 */
package com.velvonor.player.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object GalleryTokens {
    val artworkCorner = 14.dp
    val plinthCorner = 18.dp
    val shelfHeight = 0.dp
    val face @Composable get() = ResonanceColors.glass
    val edge @Composable get() = ResonanceColors.glassBorderSubtle
    val highlight @Composable get() =
        if (ResonanceColors.isDark()) Color(0xFF384649) else Color.White
    /**
     * Shadow color: black at 0.45 alpha in dark theme, and a 0.12 alpha tint in light theme.
     */
    val cast @Composable get() =
        if (ResonanceColors.isDark()) Color.Black.copy(alpha = .45f) else Color(0xFF29342F).copy(alpha = .12f)
}
