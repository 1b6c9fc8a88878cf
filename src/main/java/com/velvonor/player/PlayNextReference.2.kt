/*
 * Binds a playback session into a callback that queues the given track to play next.
 */
package com.velvonor.player

import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.model.Track

internal class PlayNextReference(
    private val queueSession: PlaybackSession,
) : (Track) -> Unit {
    override fun invoke(track: Track) {
        playNext(queueSession, track)
    }
}
