/*
 * Toggles choosing which fields batch enrichment fills, and whether existing values are refreshed.
 */
package com.velvonor.player.model

data class BatchEnrichOptions(
    val enrichCover: Boolean = true,
    val enrichLyrics: Boolean = true,
    val enrichArtistAndAlbum: Boolean = true,
    val useAiFallback: Boolean = true,
    val forceRefresh: Boolean = false,
)
