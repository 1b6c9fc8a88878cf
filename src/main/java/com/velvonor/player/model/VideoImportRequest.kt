package com.velvonor.player.model

/**
 * A video link whose audio is imported as a song. preserveAudio keeps the audio stream as it is
 * instead of encoding it to MP3.
 */
data class VideoImportRequest(
    val url: String,
    val title: String,
    val artist: String,
    val album: String,
    val coverPath: String = "",
    val playlistId: String = "",
    val preserveAudio: Boolean = false,
)
