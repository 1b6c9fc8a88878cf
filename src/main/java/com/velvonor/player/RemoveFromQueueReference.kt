/*
 * Binds a playback session into a per-track callback that removes the given track from that
 * session's queue.
 */
package com.velvonor.player

import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.model.Track

internal class RemoveFromQueueReference(
    private val queueSession: PlaybackSession,
) : (Track) -> Unit {
    override fun invoke(track: Track) {
        removeFromQueue(queueSession, track)
    }
}
