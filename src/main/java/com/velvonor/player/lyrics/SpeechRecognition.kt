/*
 * Recognized lyric lines and their timed words, together with a length in seconds.
 */
package com.velvonor.player.lyrics

import com.velvonor.player.model.LyricLine

data class SpeechRecognition(
    val lines: List<LyricLine>,
    val words: List<SpeechWord>,
    val seconds: Int
)
