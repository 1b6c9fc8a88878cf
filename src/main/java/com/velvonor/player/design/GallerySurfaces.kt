/*
 * Builds the gallery surface styles: a layered drop shadow, a rounded plinth card, a square
 * artwork frame and a round glass control backdrop, with colors from GalleryTokens and
 * ResonanceColors. The plinth and artwork frame both apply galleryShadow before clip, so the
 * shadow is drawn outside the shape instead of being cut off, and only then fill and outline
 * inside the same rounded corners.
 */
package com.velvonor.player.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/** Two stacked drop shadows: a soft cast scaled by [elevation] plus a tight 1dp contact shadow. */
@Composable
fun Modifier.galleryShadow(shape: Shape, elevation: Dp = 8.dp): Modifier {
    val cast = GalleryTokens.cast
    // With the default 8dp elevation, the soft shadow gets a 6dp radius and sits 3.6dp lower. The
    // contact shadow layered on next stays at 1dp whatever the elevation.
    val spot = dropShadow(shape, Shadow(elevation * 0.75f, cast, offset = DpOffset(0.dp, elevation * 0.45f)))
    return spot.dropShadow(shape, Shadow(1.dp, GalleryTokens.cast.copy(alpha = 0.12f), offset = DpOffset(0.dp, 1.dp)))
}

@Composable
fun Modifier.galleryPlinth(
    cornerRadius: Dp = GalleryTokens.plinthCorner,
    elevation: Dp = 3.dp
): Modifier {
    val shape = RoundedCornerShape(cornerRadius)
    // Clip comes before background and border, so the face fill stays inside the rounded corners.
    return galleryShadow(shape, elevation)
        .clip(shape)
        .background(GalleryTokens.face)
        .border(1.dp, GalleryTokens.edge, shape)
}

@Composable
fun GalleryArtworkMount(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    Box(
        modifier
            .padding(bottom = 4.dp)
            .aspectRatio(1f)
            .galleryShadow(RoundedCornerShape(GalleryTokens.artworkCorner), elevation = 8.dp)
            .clip(RoundedCornerShape(GalleryTokens.artworkCorner))
            .border(
                1.dp,
                ResonanceColors.divider.copy(alpha = if (ResonanceColors.isDark()) 0.35f else 0.6f),
                RoundedCornerShape(GalleryTokens.artworkCorner)
            )
            .background(ResonanceColors.soft),
        content = content
    )
}

@Composable
fun Modifier.glassControlSurface(): Modifier {
    // Size comes before padding, so the drawn circle is 40dp across inside a 48dp slot.
    return this
        .size(48.dp)
        .padding(4.dp)
        .clip(CircleShape)
        .background(ResonanceColors.glassLight)
        .border(1.dp, ResonanceColors.glassBorder, CircleShape)
}
