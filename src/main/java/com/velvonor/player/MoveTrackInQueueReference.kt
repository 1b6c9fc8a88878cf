/*
 * Binds a playback session into a callback that moves a queued track between two index positions.
 */
package com.velvonor.player

import com.velvonor.player.application.PlaybackSession

internal class MoveTrackInQueueReference(
    private val queueSession: PlaybackSession,
) : (Int, Int) -> Unit {
    override fun invoke(from: Int, to: Int) {
        moveTrackInQueue(queueSession, from, to)
    }
}
