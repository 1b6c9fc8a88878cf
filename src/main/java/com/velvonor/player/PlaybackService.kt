package com.velvonor.player

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.velvonor.player.audio.PreampAudioProcessor
import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.SleepTimerOption
import com.velvonor.player.model.SleepTimerState
import com.velvonor.player.playback.ListeningStatsRecorder
import com.velvonor.player.playback.ListeningStatsRepository
import com.velvonor.player.playback.PlaybackSleepTimer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Owns the ExoPlayer (with the preamp/effect stage in its audio sink) and the media session the
 * app's MediaController talks to. Custom commands carry their value in the extras under the
 * action's own name.
 */
class PlaybackService : MediaSessionService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val preamp = PreampAudioProcessor()
    private lateinit var player: ExoPlayer
    private lateinit var listening: ListeningStatsRecorder
    private lateinit var sleepTimer: PlaybackSleepTimer
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val renderers = object : DefaultRenderersFactory(this) {
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean,
            ): AudioSink = DefaultAudioSink.Builder(context).setAudioProcessors(arrayOf(preamp)).build()
        }
        player = ExoPlayer.Builder(this, renderers)
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        listening = ListeningStatsRepository.get(filesDir.toPath()).recorder()
        sleepTimer = PlaybackSleepTimer(scope, onExpire = { player.pause() }, mutableState = sleepTimerState)
        player.addListener(ServiceListener())
        session = MediaSession.Builder(this, player).setCallback(SessionCallback()).build()
        instance = this
        scope.launch {
            // Listening time is sampled once a second while playing.
            while (isActive) {
                delay(1_000)
                if (player.isPlaying) sample(false)
            }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        instance = null
        activeMusicId = null
        listening.finish()
        sleepTimer.close()
        scope.cancel()
        session?.release()
        session = null
        player.release()
        super.onDestroy()
    }

    private fun sample(discontinuity: Boolean) {
        listening.sample(
            player.currentMediaItem?.mediaId,
            player.currentPosition,
            player.duration.takeIf { it != C.TIME_UNSET } ?: 0L,
            player.isPlaying,
            player.playbackParameters.speed,
            discontinuity,
        )
    }

    private fun stopAtEndOfTrack() {
        if (sleepTimer.trackEnded()) {
            sleepTimerStoppedAtEnd = true
            player.pauseAtEndOfMediaItems = false
        }
    }

    private inner class ServiceListener : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            listening.finish()
            activeMusicId = mediaItem?.mediaId?.takeIf(String::isNotBlank)
            listening.start(activeMusicId, player.currentPosition)
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) sleepTimerStoppedAtEnd = false
            sample(false)
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) stopAtEndOfTrack()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                stopAtEndOfTrack()
                listening.finish()
            }
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            if (reason == Player.DISCONTINUITY_REASON_SEEK) sample(true)
        }
    }

    private inner class SessionCallback : MediaSession.Callback {
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult =
            MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(AudioSessionCommands.available())
                .build()

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(
            // Items from a controller arrive without their local configuration; the URI travels
            // in the request metadata.
            mediaItems.map { item ->
                if (item.localConfiguration != null) item
                else item.buildUpon().setUri(item.requestMetadata.mediaUri).build()
            }.toMutableList(),
        )

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            val action = customCommand.customAction
            when (action) {
                AudioSessionCommands.GAIN -> preamp.setGainDb(args.getFloat(action))
                AudioSessionCommands.VOLUME -> player.volume = args.getFloat(action, 1f).coerceIn(0f, 1f)
                AudioSessionCommands.PRESET -> preamp.setPreset(AudioEffectPreset.fromId(args.getString(action)))
                AudioSessionCommands.SLEEP_TIMER -> {
                    val option = SleepTimerOption.valueOf(args.getString(action) ?: SleepTimerOption.Off.name)
                    player.pauseAtEndOfMediaItems = option == SleepTimerOption.EndOfTrack
                    sleepTimer.set(option)
                }
                else -> return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }

    companion object {
        /** Set when the sleep timer stopped playback at the end of a track, so it is no natural end. */
        @Volatile
        var sleepTimerStoppedAtEnd = false

        /** Media id of the item the player has loaded, or null. */
        @Volatile
        var activeMusicId: String? = null

        /** The timer's countdown, read by the app in the same process. */
        val sleepTimerState = MutableStateFlow(SleepTimerState())

        @Volatile
        private var instance: PlaybackService? = null

        /** Stops playback if [id] is the loaded track (before its file is deleted). */
        fun stopTrack(id: String) {
            val service = instance ?: return
            val stop = Runnable {
                if (service.player.currentMediaItem?.mediaId == id) {
                    service.player.stop()
                    service.player.clearMediaItems()
                }
            }
            if (Looper.myLooper() == service.player.applicationLooper) {
                stop.run()
            } else {
                val done = CountDownLatch(1)
                Handler(service.player.applicationLooper).post { stop.run(); done.countDown() }
                done.await(2, TimeUnit.SECONDS)
            }
        }
    }
}
