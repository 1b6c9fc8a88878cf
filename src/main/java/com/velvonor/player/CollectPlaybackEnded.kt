/*
 * Hands each playback-ended event to one QueueMoveCollector, built once around the queue session
 * and reused for the whole subscription.
 */
package com.velvonor.player

import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.platform.PlatformServices

internal suspend fun kotlinx.coroutines.CoroutineScope.collectPlaybackEnded(
    services: PlatformServices,
    queueSession: PlaybackSession,
) {
    services.playbackEnded.collect(
        QueueMoveCollector(
            queueSession = queueSession,
        ),
    )
}
