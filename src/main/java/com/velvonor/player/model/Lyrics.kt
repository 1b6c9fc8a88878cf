/*
 * Groups one track's lyric lines with their source, flags, a millisecond offset and an optional
 * translation language.
 */
package com.velvonor.player.model

data class Lyrics(
    val trackId: String,
    val lines: List<LyricLine>,
    val synchronized: Boolean,
    val instrumental: Boolean,
    val source: String,
    val fromCache: Boolean = false,
    val offsetMs: Long = 0L,
    val translationLanguage: String? = null,
)
