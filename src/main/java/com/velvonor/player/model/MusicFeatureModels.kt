/*
 * Attaches line translations to lyrics and defines the daily playlist's id.
 */
package com.velvonor.player.model

/**
 * Pairs translations with lyric lines by index. With 3 lines and 2 translations, the third line's
 * translation becomes null, and extra translations are dropped.
 */
fun Lyrics.withTranslation(lines: List<String>, language: String): Lyrics =
    copy(
        lines = this.lines.mapIndexed { index, line ->
            line.copy(translation = lines.getOrNull(index))
        },
        translationLanguage = language
    )

const val DAILY_PLAYLIST_ID = "resonance-daily-recommendations"
