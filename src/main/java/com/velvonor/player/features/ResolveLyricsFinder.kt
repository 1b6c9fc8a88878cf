/*
 * Exposes the assistant's findSourceLyrics as a bound suspend function from a track to its lyrics
 * result.
 */
package com.velvonor.player.features

import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.Track

internal fun resolveLyricsFinder(assistant: JvmMusicAssistant): suspend (Track) -> LyricsFetchResult =
    assistant::findSourceLyrics
