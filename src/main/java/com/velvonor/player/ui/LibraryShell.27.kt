/*
 * Provides small shared pieces for the player's library screen. The two mini-button wrappers
 * forward to the soft button composables. A formatter turns a duration string and a 0..1 progress
 * into an elapsed "m:ss" label, and a tile draws the app's note mark. AlbumArtwork loads a bitmap
 * on the IO dispatcher, keyed on the artwork path, the audio source and the artwork cache's
 * revision. It shows the generative sleeve until a bitmap arrives, or whenever none loads.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.GenerativeAlbumSleeve
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.durationTextToSeconds
import com.velvonor.player.platform.ArtworkMemoryCache
import com.velvonor.player.ui.common.SoftMiniPlayButton
import com.velvonor.player.ui.common.SoftMiniSkipButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun TactileMiniPlayButton(
    isPlaying: Boolean,
    onClick: () -> Unit,
    isLoading: Boolean = false,
) = SoftMiniPlayButton(isPlaying, onClick, isLoading = isLoading)

/**
 * Direction comes only from comparing the vector with SkipNext, so any other icon yields the
 * non-next button.
 */
@Composable
internal fun TactileMiniSkipButton(
    imageVector: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
) = SoftMiniSkipButton(isNext = imageVector == Icons.Default.SkipNext, onClick = onClick)

// Formats the elapsed position ("m:ss") for a track of the given duration at the given progress (0..1).
fun formatPlaybackPosition(durationText: String, progress: Float): String {
    val totalSeconds = durationTextToSeconds(durationText)
    // A zero or negative duration returns here, so no position is computed.
    if (totalSeconds <= 0) return "0:00"
    // Progress is clamped first and the product truncated. With 210 total seconds and progress 0.5
    // this gives 105, printed below as "1:45", and a progress of 1.4 counts as the full 210.
    val positionSeconds = (totalSeconds * progress.coerceIn(0f, 1f)).toInt()
    return "%d:%02d".format(positionSeconds / 60, positionSeconds % 60)
}

@Composable
internal fun BrandMarkTile(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(34.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(ResonanceColors.primary),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Icons.Default.MusicNote,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = MaterialTheme.colorScheme.onPrimary
        )
    }
}

@Composable
fun AlbumArtwork(
    seed: Int,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 12.dp,
    artworkPath: String? = null,
    audioSource: String? = null
) {
    // Reading the revision as state makes it a key below, so a cache update reloads the image.
    val artworkRevision by ArtworkMemoryCache.revision.collectAsState()
    // Starts at null and restarts the load whenever the path, source or revision changes.
    val artwork by produceState<ImageBitmap?>(initialValue = null, artworkPath, audioSource, artworkRevision) {
        value = withContext(Dispatchers.IO) {
            loadArtworkBitmap(artworkPath, audioSource)
        }
    }
    // Until loading finishes, or if it yields null, the seeded sleeve is shown instead.
    if (artwork != null) {
        Image(
            bitmap = artwork!!,
            contentDescription = null,
            modifier = modifier.clip(RoundedCornerShape(cornerRadius)),
            contentScale = ContentScale.Crop
        )
    } else {
        GenerativeAlbumSleeve(seed = seed, modifier = modifier, cornerRadius = cornerRadius)
    }
}
