/*
 * Paints a full-size backdrop behind player screens: a blurred copy of the current track's artwork
 * in rich mode, or a flat canvas fill otherwise. In rich mode, a produced state loads the bitmap
 * from the artwork cache on the IO dispatcher. It reloads whenever the artwork path, the source
 * URI or the cache's revision counter changes. A crossfade switches between the blurred image and
 * a gradient from the album palette, used while no bitmap is available. Two canvas-tinted layers
 * on top then dim the result toward the theme colour.
 */
package com.velvonor.player.design

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.velvonor.player.model.Track
import com.velvonor.player.platform.ArtworkMemoryCache

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun FrostedBackdrop(
    track: Track?,
    modifier: Modifier = Modifier,
    rich: Boolean = false
) {
    // Without rich mode, the function returns before any state or loading is set up, leaving only
    // the canvas fill.
    if (!rich) {
        Box(modifier.background(ResonanceColors.canvas))
        return
    }
    // Collected so that a cache revision change restarts the loader below even when the track is
    // unchanged.
    val revision by ArtworkMemoryCache.revision.collectAsState()
    // Starts as null, so the gradient shows until a load finishes; any failure other than
    // cancellation also yields null.
    val cachedArtwork = produceState<ImageBitmap?>(
        initialValue = null,
        track?.artworkPath,
        track?.sourceUri,
        revision
    ) {
        value = try {
            withContext(Dispatchers.IO) {
                // A blank or missing path counts as absent. For example, artworkPath = "" falls
                // through to the source URI lookup under an "embedded:"-prefixed key.
                val primary = track?.artworkPath?.takeIf { it.isNotBlank() }?.let { ArtworkMemoryCache.load(it) }
                // Fall back to the artwork embedded in the source file
                if (primary != null) primary else track?.sourceUri?.takeIf { it.isNotBlank() }?.let { ArtworkMemoryCache.load("embedded:$it") }
            }
        } catch (error: Exception) {
            // Cancellation is rethrown so a key change stops the stale load instead of writing
            // null into the state.
            if (error is CancellationException) throw error
            null
        }
    }.value
    val colors = ResonanceColors.canvas
    val dark = ResonanceColors.isDark()
    // Needed even when artwork exists, because the crossfade may show the gradient fallback; a
    // null track uses seed 0.
    val palette = rememberAlbumAtmosphere(
        track?.artworkSeed ?: 0,
        track?.artworkPath,
        track?.sourceUri
    )

    Box(modifier.clipToBounds().background(colors), contentAlignment = Alignment.TopStart) {
        // Fades over the motionDuration-adjusted 300 ms whenever the loaded bitmap changes,
        // including to or from null.
        Crossfade(
            targetState = cachedArtwork,
            modifier = Modifier.matchParentSize(),
            animationSpec = tween(durationMillis = motionDuration(300)),
            label = "frostedAlbum"
        ) { artwork ->
            if (artwork != null) {
                Image(
                    bitmap = artwork,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().scale(1.14f).blur(if (rich) 64.dp else 56.dp),
                    contentScale = ContentScale.Crop,
                    colorFilter = remember {
                        // Remembered so the 65% saturation matrix is built once per crossfade
                        // slot, not on every recomposition.
                        ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0.65f) })
                    }
                )
            } else {
                // Runs from the palette edge at 70% alpha, through the glow at 55%, to the opaque
                // canvas at the bottom.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    palette.edge.copy(alpha = 0.70f),
                                    palette.glow.copy(alpha = 0.55f),
                                    colors
                                )
                            )
                        )
                )
            }
        }
        // With rich mode on here, the overlay is 0.38 alpha in dark theme and 0.58 in light.
        val canvasOverlay = when {
            rich -> if (dark) 0.38f else 0.58f
            else -> if (dark) 0.48f else 0.52f
        }
        Box(Modifier.matchParentSize().background(colors.copy(alpha = canvasOverlay)))
        // The top layer deepens the canvas tint downward, from 0.08 alpha to 0.26.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            colors.copy(alpha = 0.08f),
                            colors.copy(alpha = if (rich) 0.26f else 0.12f)
                        )
                    )
                )
        )
    }
}
