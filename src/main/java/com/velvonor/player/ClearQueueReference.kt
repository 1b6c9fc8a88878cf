/*
 * Binds a playback session into a no-argument callback that clears its queue.
 */
package com.velvonor.player

import com.velvonor.player.application.PlaybackSession

internal class ClearQueueReference(
    private val queueSession: PlaybackSession,
) : () -> Unit {
    override fun invoke() {
        clearQueue(queueSession)
    }
}
