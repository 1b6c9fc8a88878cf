/*
 * Relays Media3 callbacks from one MediaController into the services' event flows for buffering,
 * playing, ended, track and error events. Transition and error callbacks are dropped once the
 * services are disposed or when services.player is no longer this controller. This stops a stale
 * listener from reporting for a replaced player.
 */
package com.velvonor.player.platform

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.velvonor.player.PlaybackService

internal class PlayerListener(
    private val services: AndroidPlatformServices,
    private val controller: MediaController
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        services.isBufferingEvents.tryEmit(playbackState == Player.STATE_BUFFERING)
        if (playbackState == Player.STATE_ENDED) {
            services.isPlayingEvents.tryEmit(false)
            // The ended event is skipped when the sleep timer flagged that it stopped playback at
            // the end.
            if (!PlaybackService.sleepTimerStoppedAtEnd) services.endedEvents.tryEmit(Unit)
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        services.isPlayingEvents.tryEmit(isPlaying)
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // A pause request clears any buffering indicator, even if buffering was still in progress.
        if (!playWhenReady) services.isBufferingEvents.tryEmit(false)
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        if (services.disposed || services.player !== controller) return
        // Each transition bumps playbackRequest, and later errors carry that value as their
        // requestId.
        services.playbackRequest += 1
        mediaItem?.mediaId?.takeIf(String::isNotBlank)?.let(services.trackEvents::tryEmit)
    }

    override fun onPlayerError(error: PlaybackException) {
        services.isBufferingEvents.tryEmit(false)
        // An error timestamped before playbackRequestedAt belongs to an earlier request and is
        // ignored.
        if (services.disposed || services.player !== controller || error.timestampMs < services.playbackRequestedAt) return
        services.errorEvents.tryEmit(
            PlaybackIssue(
                message = error.message ?: "音频解码失败",
                trackId = controller.currentMediaItem?.mediaId,
                requestId = services.playbackRequest,
            ),
        )
    }
}
