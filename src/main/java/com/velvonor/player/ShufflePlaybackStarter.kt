/*
 * Callback object that takes a track list and passes it, with the stored queue session, to
 * startShufflePlayback.
 */
package com.velvonor.player

import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.model.Track

internal class ShufflePlaybackStarter(
    private val queueSession: PlaybackSession,
) : (List<Track>) -> Unit {
    override fun invoke(tracks: List<Track>) = startShufflePlayback(queueSession, tracks)
}
