/*
 * Adds deltaMs to the current lyric offset and clamps the sum to ±600,000 ms. It writes that
 * offset under a lyrics-cache directory beside the store directory and returns a copy of the
 * lyrics with the new offset.
 */
package com.velvonor.player.features

import com.velvonor.player.lyrics.LyricOffsetStore
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.Track

internal suspend fun saveLyricOffset(
    lyrics: Lyrics,
    deltaMs: Long,
    assistant: JvmMusicAssistant,
    track: Track
): Lyrics {
    val offset = (lyrics.offsetMs + deltaMs).coerceIn(-600_000L, 600_000L)
    val cacheDirectory = assistant.store.directory.parent.resolve("lyrics-cache")
    LyricOffsetStore.write(cacheDirectory, track, offset)
    return lyrics.copy(offsetMs = offset)
}
