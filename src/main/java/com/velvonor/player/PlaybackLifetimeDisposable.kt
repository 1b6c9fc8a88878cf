/*
 * Closes the playback state and the application lifetime together when the Compose effect that
 * returned this result is disposed, with the playback store first.
 */
package com.velvonor.player

import androidx.compose.runtime.DisposableEffectResult
import com.velvonor.player.application.ApplicationLifetime
import com.velvonor.player.playback.PlaybackStateStore

internal class PlaybackLifetimeDisposable(
    private val playback: PlaybackStateStore,
    private val applicationLifetime: ApplicationLifetime,
) : DisposableEffectResult {
    override fun dispose() {
        playback.close()
        applicationLifetime.close()
    }
}
