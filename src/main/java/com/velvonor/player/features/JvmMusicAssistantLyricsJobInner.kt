/*
 * Unwraps the referenced track, passes it to fetchLyricsStep and returns that step's nullable
 * lyrics.
 */
package com.velvonor.player.features

import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.Track

import kotlin.jvm.internal.Ref

internal suspend fun JvmMusicAssistant.fetchLyricsForTrack(track: Ref.ObjectRef<Track>): Lyrics? = fetchLyricsStep(track.element)
