/*
 * Wraps a JvmMusicAssistant as a suspend (Track, Boolean) -> Track function, so code that holds
 * only a function type can request artwork enrichment.
 */
package com.velvonor.player.platform

import com.velvonor.player.features.JvmMusicAssistant
import com.velvonor.player.model.Track

/**
 * Bound reference to JvmMusicAssistant.enrichArtwork.
 */
internal class ArtworkEnrichmentReference(private val receiver: JvmMusicAssistant) :
    suspend (Track, Boolean) -> Track {

    override suspend fun invoke(track: Track, force: Boolean): Track {
        return receiver.enrichArtwork(track, force)
    }
}
