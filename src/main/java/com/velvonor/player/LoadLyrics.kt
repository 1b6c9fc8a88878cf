/*
 * Suspending helper that loads lyrics for a track, passing true as the second argument to load.
 */
package com.velvonor.player

import com.velvonor.player.application.LyricsSession
import com.velvonor.player.model.Track

internal suspend fun loadLyrics(
    session: LyricsSession,
    track: Track,
) = session.load(track, true)
