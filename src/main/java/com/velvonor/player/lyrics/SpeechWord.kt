/*
 * One recognized word with its start and end times in milliseconds.
 */
package com.velvonor.player.lyrics

data class SpeechWord(val text: String, val beginMs: Long, val endMs: Long)
