/*
 * Adapts the assistant's batch lyrics lookup into a suspend function value. It forwards the track,
 * the subscription-matching flag and the optional source id unchanged.
 */
package com.velvonor.player.platform

import com.velvonor.player.features.JvmMusicAssistant
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.Track

internal class BatchLyricsResolver(private val assistant: JvmMusicAssistant) : suspend (Track, Boolean, String?) -> LyricsFetchResult? {
    override suspend fun invoke(track: Track, usesSubscriptionMatching: Boolean, sourceId: String?): LyricsFetchResult? =
        assistant.resolveBatchLyrics(
            track,
            usesSubscriptionMatching,
            sourceId,
        )
}
