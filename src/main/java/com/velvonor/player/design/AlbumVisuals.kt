/*
 * Turns a seed or a cover image into an AlbumAtmosphere of three colours (base, glow, edge), and
 * paints a generated sleeve from a seed. A seed picks one of four fixed palettes.
 * rememberAlbumAtmosphere shows that palette first, then loads artwork through ArtworkMemoryCache
 * on the IO dispatcher and replaces the palette with colours sampled from the bitmap. A change in
 * the cache's revision restarts that work. GenerativeAlbumSleeve paints gradients, a disc and wave
 * lines from the seed palette only.
 */
package com.velvonor.player.design

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PixelMap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.velvonor.player.platform.ArtworkMemoryCache

import java.util.concurrent.CancellationException

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val sleevePalettes = listOf(
    AlbumAtmosphere(Color(0xFF173B40), Color(0xFF70D5C6), Color(0xFFE4C68F)),
    AlbumAtmosphere(Color(0xFF3D2A35), Color(0xFFDC9E78), Color(0xFFE0B8C5)),
    AlbumAtmosphere(Color(0xFF232D4F), Color(0xFF95A7E1), Color(0xFFE7B0A4)),
    AlbumAtmosphere(Color(0xFF193B39), Color(0xFF88BCAF), Color(0xFFDAD3A8))
)

/**
 * Maps any Int, including negatives, to a palette index, because Kotlin's % keeps the dividend's
 * sign: seed -5 gives -1 + 4 = 3, and 3 % 4 stays 3; seed 6 gives 2 + 4 = 6, and 6 % 4 is 2.
 */
internal fun albumAtmosphere(seed: Int): AlbumAtmosphere =
    sleevePalettes[((seed % sleevePalettes.size) + sleevePalettes.size) % sleevePalettes.size]

/** Derives an atmosphere from weighted colour samples of the cover, or returns [fallback] when none qualify. */
internal fun atmosphereFromBitmap(
    bitmap: ImageBitmap,
    fallback: AlbumAtmosphere,
): AlbumAtmosphere {
    val pixels = bitmap.toPixelMap()
    val leftColor = sampleAtmosphereColor(pixels, bitmap, rightSide = false)
    val rightColor = sampleAtmosphereColor(pixels, bitmap, rightSide = true)
    // The left half supplies the colour unless it had no usable samples. Edge keeps the right
    // half's colour when there is one. Base moves only 15% from near-black toward the sampled
    // colour.
    val base = leftColor ?: rightColor ?: return fallback
    return AlbumAtmosphere(
        base = lerp(Color(0xFF0B0E14), base, 0.15f),
        glow = base,
        edge = rightColor ?: base,
    )
}

private fun sampleAtmosphereColor(
    pixels: PixelMap,
    bitmap: ImageBitmap,
    rightSide: Boolean,
): Color? {
    var red = 0f
    var green = 0f
    var blue = 0f
    var totalWeight = 0f
    // Indices 1 to 8 on each axis give 64 interior points and skip the borders. xIndex 1 to 4
    // counts as left (4 > 4 is false) and 5 to 8 as right, so each half gets 32 points; for a
    // width of 900, xIndex 5 gives x = 500.
    val grid = 9
    for (yIndex in 1 until grid) {
        for (xIndex in 1 until grid) {
            if ((xIndex > grid / 2) != rightSide) continue
            // coerceIn keeps coordinates inside tiny bitmaps; for a width of 1, every index maps
            // to x = 0.
            val x = (bitmap.width * xIndex / grid).coerceIn(0, bitmap.width - 1)
            val y = (bitmap.height * yIndex / grid).coerceIn(0, bitmap.height - 1)
            val sample = pixels[x, y]
            val max = max(sample.red, max(sample.green, sample.blue))
            val min = min(sample.red, min(sample.green, sample.blue))
            // Mostly transparent, near-black and near-grey pixels add no weight.
            if (sample.alpha < 0.75f || max < 0.08f || max - min < 0.04f) continue
            val sourceSaturation = (max - min) / max
            val brightness = max * (1f - max)
            // Favours saturated mid-tones, since max * (1 - max) peaks at 0.25 when max is 0.5.
            // Sample (0.5, 0.25, 0.25) has saturation 0.5 and weight 0.5 * 0.8 = 0.4; pure red has
            // saturation 1 but brightness 0, so its weight is 0.3.
            val weight = sourceSaturation * (brightness * 2f + 0.3f)
            red += sample.red * weight
            green += sample.green * weight
            blue += sample.blue * weight
            totalWeight += weight
        }
    }
    // Null means every sample was skipped, and the caller falls back.
    if (totalWeight == 0f) return null
    // The total weight is never divided out. Scaling by the largest channel cancels it, keeps the
    // hue and sets the strongest channel to 0.92; sums of (0.6, 0.3, 0.15) become (0.92, 0.46,
    // 0.23).
    val rawMax = max(red, max(green, blue))
    return Color(
        (red / rawMax * 0.92f).coerceIn(0f, 1f),
        (green / rawMax * 0.92f).coerceIn(0f, 1f),
        (blue / rawMax * 0.92f).coerceIn(0f, 1f),
    )
}

/**
 * Used when no provider is set: the seed-0 palette.
 */
val LocalAlbumAtmosphere = staticCompositionLocalOf { albumAtmosphere(0) }

@Composable
fun rememberAlbumAtmosphere(
    seed: Int,
    artworkPath: String?,
    audioSource: String?,
): AlbumAtmosphere {
    // The revision is a produceState key, so any cache revision change restarts the loader.
    val atmosphereRevision by ArtworkMemoryCache.revision
        .collectAsState()
    val fallback = remember(seed) { albumAtmosphere(seed) }
    return produceState(fallback, seed, artworkPath, audioSource, atmosphereRevision) {
        // Resets to the seed palette on every restart, so a previous cover's colours are not shown
        // while the new one loads.
        value = fallback
        if (artworkPath.isNullOrBlank() && audioSource.isNullOrBlank()) return@produceState
        try {
            // Prefer the artwork file; fall back to artwork embedded in the audio source.
            val bitmap = withContext(Dispatchers.IO) {
                // A blank or missing path, or a null load, falls through to the
                // "embedded:"-prefixed key for the audio source. If both are null, the fallback
                // stays.
                artworkPath
                    ?.takeIf(String::isNotBlank)
                    ?.let { ArtworkMemoryCache.load(it) }
                    ?: audioSource
                        ?.takeIf(String::isNotBlank)
                        ?.let { ArtworkMemoryCache.load("embedded:$it") }
            } ?: return@produceState
            value = withContext(Dispatchers.Default) { atmosphereFromBitmap(bitmap, fallback) }
        } catch (throwable: Exception) {
            // Rethrows cancellation so a restarted or disposed producer stops; any other failure
            // shows the fallback.
            if (throwable is CancellationException) throw throwable
            value = fallback
        }
    }.value
}

@Composable
fun GenerativeAlbumSleeve(
    seed: Int,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 12.dp,
) {
    val sleeve = remember(seed) { albumAtmosphere(seed) }
    val shape = RoundedCornerShape(cornerRadius)

    Box(
        modifier = modifier
            .clip(shape)
            .drawWithCache {
            // The shorter side, at least 1, scales the radii and stroke widths.
            val side = size.minDimension.coerceAtLeast(1f)
            val diagonal = Brush.linearGradient(
                colors = listOf(
                    lerp(sleeve.base, Color.Black, 0.22f),
                    sleeve.base,
                    lerp(sleeve.base, sleeve.glow, 0.20f),
                ),
                start = Offset.Zero,
                end = Offset(size.width, size.height),
            )
            val glowCenter = Offset(size.width * 0.70f, size.height * 0.30f)
            val glow = Brush.radialGradient(
                colors = listOf(sleeve.edge.copy(alpha = 0.24f), Color.Transparent),
                center = glowCenter,
                radius = side * 0.56f,
            )
            // The disc's gradient runs vertically through glowCenter across ±0.18 side, a little
            // beyond its 0.16 side radius.
            val diamondA = glowCenter - Offset(0f, side * 0.18f)
            val diamondB = glowCenter + Offset(0f, side * 0.18f)
            val diamond = Brush.linearGradient(
                colors = listOf(sleeve.edge, lerp(sleeve.edge, sleeve.glow, 0.30f)),
                start = diamondA,
                end = diamondB,
            )
            // Phase shift from 0 up to but not including 1.5: seed 22 gives 0 and seed 5 gives
            // about 0.68. Negative seeds give negative shifts.
            val offset = ((seed % 11) / 11f) * 1.5f
            // Eighteen stacked sine waves whose phase depends on the seed.
            val paths = List(18) { row ->
                Path().apply {
                    val samples = 48
                    for (i in 0..samples) {
                        val t = i / samples.toFloat()
                        // In fractions of the height, row r sits at 0.48 + 0.035r, swings 0.12 +
                        // 0.002r and drifts 0.08 lower across the width. Row 17 starts near 1.075,
                        // below the bottom, where the clip cuts it off. The sine covers 5.5
                        // radians, under one cycle.
                        val y = (0.48f + row * 0.035f +
                            sin((t * 5.5f + offset + row * 0.08f).toDouble()).toFloat() * (0.12f + row * 0.002f) +
                            t * 0.08f) * size.height
                        val x = t * size.width
                        if (i == 0) moveTo(x, y) else lineTo(x, y)
                    }
                }
            }
            val wave = Brush.linearGradient(
                colors = listOf(sleeve.glow.copy(alpha = 0.65f), sleeve.edge.copy(alpha = 0.36f)),
                start = Offset(0f, size.height * 0.5f),
                end = Offset(size.width, size.height),
            )
            val depth = Brush.verticalGradient(
                colors = listOf(Color.Transparent, sleeve.base.copy(alpha = 0.75f)),
                startY = size.height * 0.70f,
            )

            // Paint order matters: background, glow, disc and waves, then the depth fade darkens
            // the bottom 30%, waves included.
            onDrawBehind {
                drawRect(brush = diagonal)
                drawRect(brush = glow)
                drawCircle(brush = diamond, radius = side * 0.16f, center = glowCenter)

                paths.forEachIndexed { index, path ->
                    drawPath(
                        path = path,
                        brush = wave,
                        style = Stroke(width = side * if (index % 4 == 0) 0.005f else 0.002f),
                    )
                }

                drawRect(brush = depth)
            }
        },
    )
}
