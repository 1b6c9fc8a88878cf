/*
 * Drives playback through the fixture's Session, a PlaybackSession over a fresh PlaybackStateStore
 * wired to AndroidPlatformServices and the bound PlaybackService. The tests check the native
 * player's queue, position, modes, sleep timer, audio stage, saved state and listening stats.
 * Tracks are generated 30-second WAVs. Time moves only as until turns the main looper, so
 * assertions wait on player state, and repeat modes are set wherever a track must stay current
 * however far the player runs ahead. Missing tracks collect in Session.missing, and
 * activeTrackChanges fill Session.events for reached.
 */
package com.velvonor.player

import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.RepeatMode
import com.velvonor.player.model.SleepTimerOption
import com.velvonor.player.playback.PlaybackSnapshot
import java.io.File
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest : PlatformFixture() {
    /**
     * Three 30-second tones with ids "t:a.wav", "t:b.wav" and "t:c.wav", built lazily so context
     * is read inside a running test.
     */
    private val tracks by lazy { listOf("a", "b", "c").map { track(wav(File(context.filesDir, "$it.wav"), 30_000)) } }
    private val a get() = tracks[0]
    private val b get() = tracks[1]
    private val c get() = tracks[2]

    @Test
    fun playPauseSeekNextPreviousAndAdvance() = with(Session(tracks)) {
        start { services.setAutoLoudnessEnabled(false) }.get()
        // 60 seconds long, so seekTo(0.5f) lands near 30 000 ms, the window checked below.
        val long = track(wav(File(context.filesDir, "long.wav"), 60_000))
        // Repeating one track keeps it current, however far the player runs ahead of the test's clock.
        state.player = state.player.copy(repeatMode = RepeatMode.One)
        // Starting long over tracks puts it ahead of them, so the native queue becomes long, a, b,
        // c.
        startTrack(session, androidx.compose.runtime.mutableStateOf(state.player), long, tracks)
        playing(long.id)
        store.requestPlaying(false)
        until { services.player?.isPlaying == false }
        services.seekTo(0.5f)
        until { services.player!!.currentPosition in 29_000L..31_000L }
        store.requestPlaying(true)
        until { services.player?.isPlaying == true }
        assertEquals(listOf(long, a, b, c).map { it.id }, nativeIds)
        // One step forward reaches a, and one step back returns to long.
        moveInQueue(session, 1)
        reached(a.id)
        moveInQueue(session, -1)
        until { store.state.value.currentTrack?.id == long.id }
        // At the end of a track the player goes on to the next by itself.
        val mark = events.size
        state.player = state.player.copy(repeatMode = RepeatMode.Off)
        // With repeat off, b runs out and the player moves on to c by itself.
        session.startTrack(b, tracks)
        reached(c.id, mark)
    }

    @Test
    fun shuffleAndRepeat() = with(Session(tracks)) {
        // Repeating all keeps the player going, however far it runs ahead of the test's clock.
        state.player = state.player.copy(repeatMode = RepeatMode.All)
        session.startShufflePlayback(tracks)
        until { services.player?.isPlaying == true }
        assertTrue(state.player.shuffleEnabled)
        assertTrue(services.player!!.shuffleModeEnabled)
        // Sets the native repeat mode directly; state.player is then updated to match, so the
        // session's automatic move keeps the same track.
        services.setPlaybackMode(true, RepeatMode.One)
        until { services.player!!.repeatMode == androidx.media3.common.Player.REPEAT_MODE_ONE }
        state.player = state.player.copy(repeatMode = RepeatMode.One)
        val current = state.player.currentTrack!!
        // Under repeat one, an automatic move stays on the current track instead of advancing.
        moveInQueue(session, 1, automatic = true)
        playing(current.id)
        assertEquals(current.id, state.player.currentTrack?.id)
        // Shuffle reads back as saved.
        assertTrue(start { services.loadPlaybackMode() }.get().shuffleEnabled)
    }

    @Test
    fun queueEdits() = with(Session(listOf(a, b))) {
        // Repeating a keeps it current, however far the player runs ahead of the test's clock.
        state.player = state.player.copy(repeatMode = RepeatMode.One)
        session.startTrack(a, listOf(a, b))
        playing(a.id)
        // playNext puts c right after the current a, giving [a, c, b]; removing b and then moving
        // index 1 to 0 gives [c, a].
        session.playNext(c)
        assertEquals(listOf(a.id, c.id, b.id), state.queue.map { it.id })
        session.removeFromQueue(b)
        session.moveTrackInQueue(1, 0)
        assertEquals(listOf(c.id, a.id), state.queue.map { it.id })
        // Pushes the queue, with b appended, straight to the native player.
        services.updatePlaybackQueue(a, state.queue + b)
        until { nativeIds == listOf(c.id, a.id, b.id) }
        // Clearing the queue keeps only the current track.
        session.clearQueue()
        assertEquals(listOf(a.id), state.queue.map { it.id })
    }

    @Test
    fun sleepTimerStopsAtEndOfTrack() = with(Session(tracks)) {
        session.startTrack(a, tracks)
        reached(a.id)
        services.setSleepTimer(SleepTimerOption.Min15)
        // A 15-minute timer reads as 900 seconds left.
        until { services.sleepTimer.value.remainingSeconds == 900 }
        // End of track replaces the minute timer. Seeking to 0.9 of 30 s leaves about 3 s to play.
        services.setSleepTimer(SleepTimerOption.EndOfTrack)
        // Near the end, so the wait does not hang on the track's whole length played in real time.
        services.seekTo(0.9f)
        // The service's flag shows it stopped at the track's end; the player is then paused and
        // the option is back to Off.
        until { PlaybackService.sleepTimerStoppedAtEnd }
        assertFalse(services.player!!.isPlaying)
        assertEquals(SleepTimerOption.Off, services.sleepTimer.value.option)
    }

    @Test
    fun volumeGainLoudnessAndPresets() = with(Session(tracks)) {
        session.startTrack(a, tracks)
        reached(a.id)
        store.setVolume(0.5f)
        until { services.player!!.volume == 0.5f }
        // -6 dB is a linear factor of 10^(-6/20), about 0.501, hence the 0.49..0.51 window.
        store.setGain(-6f)
        until { (preamp("targetGain") as Double) in 0.49..0.51 }
        store.setAudioEffectPreset(AudioEffectPreset.Karaoke)
        until { preamp("targetPreset") == AudioEffectPreset.Karaoke }
        assertEquals(AudioEffectPreset.Karaoke, services.currentAudioEffectPreset.value)
        // ffmpeg's loudnorm measures the quiet tone; the gain lifts it towards -14 LUFS and is cached.
        val gain = start { services.analyzeAndCacheLoudnessGain(a) }.get()
        // The measured gain is above 1 and comes back unchanged from the cache.
        assertTrue("gain $gain", gain > 1f)
        assertEquals(gain, start { services.loadAutoLoudnessGain(a) }.get())
    }

    @Test
    fun stateSavedAndRestoredOnNextStart() {
        // b is saved at half progress and the whole platform restarts, so the snapshot must come
        // from storage.
        start { services.savePlaybackSnapshot(PlaybackSnapshot(b.id, tracks.map { it.id }, 0.5f)) }.get()
        restart()
        val resume = start { services.resumePlayback(tracks) }.get()!!
        assertEquals(b.id, resume.snapshot.trackId)
        // Restoring paused at 0.5 of b's 30 s puts the position near 15 000 ms and does not start
        // playback.
        services.restorePausedPlayback(b, tracks, resume.snapshot.progress, false, RepeatMode.Off)
        until { services.player?.currentMediaItem?.mediaId == b.id && services.player!!.currentPosition in 14_000L..16_000L }
        assertFalse(services.player!!.isPlaying)
    }

    @Test
    fun listeningStatsRecorded() = with(Session(tracks)) {
        // A 2.5-second track, short enough to play through in close to real time.
        val long = track(wav(File(context.filesDir, "long.wav"), 2_500))
        session.startTrack(long, listOf(long))
        // Played close to real time, since listening time is capped by the wall clock.
        until(stepMs = 20, sleepMs = 20) { services.player?.playbackState == androidx.media3.common.Player.STATE_ENDED }
        // The stats are flushed, then the first emission that holds the track is taken; one full
        // play counts once.
        val stats = start { services.flushListeningStats(); services.listeningStats.first { it.stats.tracks[long.id] != null } }.get()
        val listened = stats.stats.tracks.getValue(long.id)
        assertEquals(1, listened.playCount)
        assertTrue(listened.lastPlayedAt > 0)
    }

    @Test
    fun missingFileIsReportedNotPlayed() = with(Session(tracks)) {
        // No file is written for gone.wav, so this track points at a missing file.
        val gone = track(File(context.filesDir, "gone.wav"))
        session.startTrack(gone, tracks)
        // The session hands the track to the missing callback instead of playing it.
        until { session.let { missing.isNotEmpty() } }
        assertEquals(gone.id, missing.single().id)
        assertNotEquals(gone.id, services.player?.currentMediaItem?.mediaId)
    }
}
