package com.velvonor.player.platform

import com.velvonor.player.model.LyricDisplay
import com.velvonor.player.model.LyricTimeline
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.PlayerState

/**
 * The two lines the floating lyrics window shows at [positionMs]: the current lyric line and, below
 * it, its translation (bilingual display) or the next line. The lyrics' offset works as in LRC
 * files: a positive offset shows each line that much sooner.
 */
fun floatingLyricLines(
    player: PlayerState,
    lyrics: LyricsUiState,
    settings: MusicFeatureSettings,
    positionMs: Long,
): Pair<String, String> {
    val title = player.currentTrack?.let { track -> listOf(track.title, track.artist).filter(String::isNotBlank).joinToString(" - ") }.orEmpty()
    return when (lyrics) {
        LyricsUiState.Idle -> title to ""
        LyricsUiState.Loading -> title to "正在查找歌词…"
        is LyricsUiState.Unavailable -> title to lyrics.message
        is LyricsUiState.Ready -> {
            val lines = lyrics.lyrics.lines.filter { it.text.isNotBlank() }
            if (lyrics.lyrics.instrumental || lines.isEmpty()) return title to "纯音乐，请欣赏"
            // Plain lyrics have no timeline, so the window shows the title and the first line.
            if (!lyrics.lyrics.synchronized) return title to lines.first().text
            val index = LyricTimeline(lines).activeIndex(positionMs + lyrics.lyrics.offsetMs)
            if (index < 0) return title to lines.first().text
            val line = lines[index]
            val next = lines.getOrNull(index + 1)?.text.orEmpty()
            val translation = line.translation?.takeIf(String::isNotBlank)
            when {
                translation == null -> line.text to next
                settings.lyricDisplay == LyricDisplay.Translation -> translation to next
                settings.lyricDisplay == LyricDisplay.Bilingual -> line.text to translation
                else -> line.text to next
            }
        }
    }
}
