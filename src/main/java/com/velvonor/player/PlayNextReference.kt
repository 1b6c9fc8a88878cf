/*
 * Turns a playback session into a (Track) -> Unit callback that queues the given track to play
 * next.
 */
package com.velvonor.player

import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.model.Track

internal class PlayNextReference(private val queueSession: PlaybackSession) : (Track) -> Unit {
    override fun invoke(track: Track) {
        queueSession.playNext(track)
    }
}
