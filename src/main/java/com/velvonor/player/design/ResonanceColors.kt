package com.velvonor.player.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ResonanceColors {
    /**
     * The dark flag is read from the provided palette rather than queried here, so a subtree given
     * its own palette reports that palette's flag.
     */
    val isDark: Boolean @Composable get() = LocalResonanceColors.current.isDark
    val Canvas: Color @Composable get() = LocalResonanceColors.current.canvas
    val CanvasElevated: Color @Composable get() = LocalResonanceColors.current.canvasElevated
    val Raised: Color @Composable get() = LocalResonanceColors.current.raised
    val Soft: Color @Composable get() = LocalResonanceColors.current.soft

    // Surface is an alias of CanvasElevated.
    val Surface: Color @Composable get() = LocalResonanceColors.current.canvasElevated
    /**
     * This reads its own field, so unlike Surface it is not tied to CanvasElevated.
     */
    val SurfaceSubtle: Color @Composable get() = LocalResonanceColors.current.surfaceSubtle

    val Glass: Color @Composable get() = LocalResonanceColors.current.glass
    val GlassLight: Color @Composable get() = LocalResonanceColors.current.glassLight
    val GlassUltra: Color @Composable get() = LocalResonanceColors.current.glassUltra
    val GlassBorder: Color @Composable get() = LocalResonanceColors.current.glassBorder
    val GlassBorderSubtle: Color @Composable get() = LocalResonanceColors.current.glassBorderSubtle
    val GlassBorderGlow: Color @Composable get() = LocalResonanceColors.current.glassBorderGlow
    val Divider: Color @Composable get() = LocalResonanceColors.current.divider
    val DividerStrong: Color @Composable get() = LocalResonanceColors.current.dividerStrong

    val TextPrimary: Color @Composable get() = LocalResonanceColors.current.textPrimary
    val Muted: Color @Composable get() = LocalResonanceColors.current.muted
    val Dim: Color @Composable get() = LocalResonanceColors.current.dim
    val Dimmer: Color @Composable get() = LocalResonanceColors.current.dimmer

    val Primary: Color @Composable get() = LocalResonanceColors.current.primary
    val PrimaryGlow: Color @Composable get() = LocalResonanceColors.current.primaryGlow
    val PrimarySoft: Color @Composable get() = LocalResonanceColors.current.primarySoft

    val Positive: Color @Composable get() = LocalResonanceColors.current.positive
    val PositiveGlow: Color @Composable get() = LocalResonanceColors.current.positiveGlow
    val PositiveSoft: Color @Composable get() = LocalResonanceColors.current.positiveSoft
    val Notice: Color @Composable get() = LocalResonanceColors.current.notice
    val Secondary: Color @Composable get() = LocalResonanceColors.current.secondary
    val SecondaryGlow: Color @Composable get() = LocalResonanceColors.current.secondaryGlow
    val SecondarySoft: Color @Composable get() = LocalResonanceColors.current.secondarySoft
    val Info: Color @Composable get() = LocalResonanceColors.current.info

    val Shadow: Color @Composable get() = LocalResonanceColors.current.shadow
}
