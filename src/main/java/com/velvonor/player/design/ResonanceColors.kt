/*
 * Gives composables one place to read the palette. Every getter reads LocalResonanceColors.current
 * at the moment it is called, so each color follows whatever palette is provided above the caller,
 * and swapping that palette changes every getter at once. Nothing is cached or stored here.
 * Because each getter is @Composable, reads must happen during composition; to use a color inside
 * a non-composable lambda, read it into a local value first.
 */
package com.velvonor.player.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Holds no state and only forwards reads, so adding a role also needs a matching field on the
 * palette type behind LocalResonanceColors.
 */
object ResonanceColors {
    /**
     * A function rather than a property, but it reads the current palette the same way, so callers
     * can branch on it to choose light- or dark-specific visuals.
     */
    @Composable fun isDark(): Boolean = LocalResonanceColors.current.isDark
    val canvas: Color @Composable get() = LocalResonanceColors.current.canvas
    val canvasElevated: Color @Composable get() = LocalResonanceColors.current.canvasElevated
    val raised: Color @Composable get() = LocalResonanceColors.current.raised
    val soft: Color @Composable get() = LocalResonanceColors.current.soft

    // surface is an alias of canvasElevated.
    val surface: Color @Composable get() = LocalResonanceColors.current.canvasElevated
    /**
     * This reads its own field, so unlike surface it is not tied to CanvasElevated.
     */
    val surfaceSubtle: Color @Composable get() = LocalResonanceColors.current.surfaceSubtle

    /**
     * Each glass and divider getter maps to the palette field of the same name, so renaming one
     * here does not rename that field.
     */
    val glass: Color @Composable get() = LocalResonanceColors.current.glass
    val glassLight: Color @Composable get() = LocalResonanceColors.current.glassLight
    val glassUltra: Color @Composable get() = LocalResonanceColors.current.glassUltra
    val glassBorder: Color @Composable get() = LocalResonanceColors.current.glassBorder
    val glassBorderSubtle: Color @Composable get() = LocalResonanceColors.current.glassBorderSubtle
    val glassBorderGlow: Color @Composable get() = LocalResonanceColors.current.glassBorderGlow
    val divider: Color @Composable get() = LocalResonanceColors.current.divider
    val dividerStrong: Color @Composable get() = LocalResonanceColors.current.dividerStrong

    val textPrimary: Color @Composable get() = LocalResonanceColors.current.textPrimary
    val muted: Color @Composable get() = LocalResonanceColors.current.muted
    val dim: Color @Composable get() = LocalResonanceColors.current.dim
    val dimmer: Color @Composable get() = LocalResonanceColors.current.dimmer

    val primary: Color @Composable get() = LocalResonanceColors.current.primary
    val primaryGlow: Color @Composable get() = LocalResonanceColors.current.primaryGlow
    val primarySoft: Color @Composable get() = LocalResonanceColors.current.primarySoft

    val positive: Color @Composable get() = LocalResonanceColors.current.positive
    val positiveGlow: Color @Composable get() = LocalResonanceColors.current.positiveGlow
    val positiveSoft: Color @Composable get() = LocalResonanceColors.current.positiveSoft
    val notice: Color @Composable get() = LocalResonanceColors.current.notice
    val secondary: Color @Composable get() = LocalResonanceColors.current.secondary
    val secondaryGlow: Color @Composable get() = LocalResonanceColors.current.secondaryGlow
    val secondarySoft: Color @Composable get() = LocalResonanceColors.current.secondarySoft
    val info: Color @Composable get() = LocalResonanceColors.current.info

    val shadow: Color @Composable get() = LocalResonanceColors.current.shadow

    // Names some screens use for the same palette roles.
    val ink: Color @Composable get() = LocalResonanceColors.current.textPrimary
    /**
     * ink and onSurface both resolve to textPrimary, so changing that one palette field moves all
     * three names together.
     */
    val onSurface: Color @Composable get() = LocalResonanceColors.current.textPrimary
    val textSecondary: Color @Composable get() = LocalResonanceColors.current.muted
    val line: Color @Composable get() = LocalResonanceColors.current.divider
    val inputBorder: Color @Composable get() = LocalResonanceColors.current.dividerStrong
    /**
     * surfaceBright reads raised rather than canvasElevated, so it can differ from surface.
     */
    val surfaceBright: Color @Composable get() = LocalResonanceColors.current.raised
    val currentPlaying: Color @Composable get() = LocalResonanceColors.current.primarySoft
    /**
     * close and faintRose read notice and secondarySoft, so they change whenever those palette
     * entries change.
     */
    val close: Color @Composable get() = LocalResonanceColors.current.notice
    val faintRose: Color @Composable get() = LocalResonanceColors.current.secondarySoft
}
