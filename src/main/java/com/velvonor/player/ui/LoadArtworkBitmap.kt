/*
 * Tries the cache under a non-blank artwork path first, then under the audio source with an
 * embedded: prefix; blank or null inputs are skipped, giving null.
 */
package com.velvonor.player.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.velvonor.player.platform.ArtworkMemoryCache

internal suspend fun loadArtworkBitmap(
    artworkPath: String?,
    audioSource: String?
): ImageBitmap? {
    artworkPath
        ?.takeIf(String::isNotBlank)
        ?.let { path ->
            ArtworkMemoryCache.load(path)?.let { return it }
        }
    return audioSource
        ?.takeIf(String::isNotBlank)
        ?.let { source ->
            ArtworkMemoryCache.load("embedded:$source")
        }
}
