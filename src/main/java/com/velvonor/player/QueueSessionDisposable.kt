/*
 * Closes the playback session when the Compose effect that returned this result is disposed.
 */
package com.velvonor.player

import androidx.compose.runtime.DisposableEffectResult
import com.velvonor.player.application.PlaybackSession

internal class QueueSessionDisposable(
    private val queueSession: PlaybackSession,
) : DisposableEffectResult {
    override fun dispose() = queueSession.close()
}
