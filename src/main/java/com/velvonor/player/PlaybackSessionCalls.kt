package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track

/** Plays [track] from [queue] (null keeps the current queue); shuffle follows the player unless given. */
internal fun startTrack(
    session: PlaybackSession,
    player: MutableState<PlayerState>,
    track: Track,
    queue: List<Track>?,
    shuffle: Boolean = player.value.shuffleEnabled,
) = session.startTrack(track, queue, shuffle)

/** One step through the queue; automatic marks the advance at the end of a track. */
internal fun moveInQueue(session: PlaybackSession, direction: Int, automatic: Boolean = false) =
    session.moveInQueue(direction, automatic)

internal fun clearQueue(session: PlaybackSession) = session.clearQueue()

internal fun playNext(session: PlaybackSession, track: Track) = session.playNext(track)

internal fun removeFromQueue(session: PlaybackSession, track: Track) = session.removeFromQueue(track)

internal fun moveTrackInQueue(session: PlaybackSession, from: Int, to: Int) = session.moveTrackInQueue(from, to)

internal fun startShufflePlayback(session: PlaybackSession, tracks: List<Track>) = session.startShufflePlayback(tracks)

/** The custom queue while there is one, else the library's. */
internal fun resolvePlaybackQueue(customQueue: List<Track>?, library: List<Track>): List<Track> = customQueue ?: library

/** [queue] when it holds [track]; otherwise the track is put in front of it. */
internal fun resolveTrackPlaybackQueue(track: Track, queue: List<Track>): List<Track> =
    if (queue.any { it.id == track.id }) queue else listOf(track) + queue
