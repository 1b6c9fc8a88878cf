/*
 * A suspending recognizer: it takes a key, a URL and a PCM file, reports ImportProgress and
 * returns a SpeechRecognition.
 */
package com.velvonor.player.lyrics

import com.velvonor.player.model.ImportProgress
import java.nio.file.Path

interface SpeechLyricsTransport {
    suspend fun recognize(
        key: String,
        url: String,
        pcm: Path,
        onProgress: (ImportProgress) -> Unit
    ): SpeechRecognition
}
