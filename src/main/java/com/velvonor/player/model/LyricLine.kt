/*
 * One lyric line: text, an optional start time in milliseconds and an optional translation.
 */
package com.velvonor.player.model

data class LyricLine(
    val timestampMs: Long?,
    val text: String,
    val translation: String? = null,
)
