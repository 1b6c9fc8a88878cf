/*
 * Invoking this no-argument function, or calling closeSession, closes the wrapped PlaybackSession.
 */
package com.velvonor.player

import com.velvonor.player.application.PlaybackSession

internal class PlaybackSessionClose(
    private val receiver: PlaybackSession
) : () -> Unit {
    override fun invoke() {
        closeSession()
    }

    fun closeSession() {
        receiver.close()
    }
}
