/*
 * Basic technical properties of an audio file, each zero unless supplied.
 */
package com.velvonor.player.model

data class AudioFileInfo(
    val bitrate: Long = 0L,
    val sampleRate: Int = 0,
    val channels: Int = 0
)
