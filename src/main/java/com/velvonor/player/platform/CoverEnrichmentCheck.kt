/*
 * Wraps the assistant's cover-enrichment test as a suspend predicate, forwarding the track and the
 * subscription-matching flag unchanged.
 */
package com.velvonor.player.platform

import com.velvonor.player.features.JvmMusicAssistant
import com.velvonor.player.model.Track

internal class CoverEnrichmentCheck(private val assistant: JvmMusicAssistant) : suspend (Track, Boolean) -> Boolean {
    override suspend fun invoke(track: Track, usesSubscriptionMatching: Boolean): Boolean =
        assistant.needsCoverEnrichment(
            track,
            usesSubscriptionMatching,
        )
}
