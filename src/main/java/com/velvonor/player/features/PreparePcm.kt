/*
 * Decodes a track's first audio stream with FFmpeg into raw 16 kHz mono s16le PCM at output,
 * capped at seconds, and deletes any temporary source copy on success, failure or cancellation.
 */
package com.velvonor.player.features

import android.net.Uri
import com.arthenica.ffmpegkit.FFmpegKit
import com.velvonor.player.model.Track
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

suspend fun CoroutineScope.preparePcm(
    track: Track,
    access: AndroidMusicAccess,
    seconds: Int,
    output: Path,
) {
    val sourceUri = checkNotNull(track.sourceUri) { "音频文件不可用" }
    // content: URIs are copied into a temporary file before decoding
    val copiedSource = if (sourceUri.startsWith("content:"))
        Files.createTempFile(access.context.cacheDir.toPath(), "speech-source-", ".audio") else null
    try {
        copiedSource?.let { source ->
            checkNotNull(access.context.contentResolver.openInputStream(Uri.parse(sourceUri))) {
                "无法读取音频文件"
            }.use { input -> Files.newOutputStream(source).use { output ->
                val buffer = ByteArray(65_536); var total = 0L
                while (true) {
                    // ensureActive lets cancellation stop a long copy between 64 KiB reads.
                    ensureActive()
                    val read = input.read(buffer); if (read < 0) break
                    // The limit is checked before each write, so the copy aborts as soon as the
                    // running total passes 200,000,000 bytes.
                    total += read; require(total <= 200_000_000L) { "音频文件超过 200 MB" }
                    output.write(buffer, 0, read)
                }
            } }
        }
        // file: URIs become plain filesystem paths; any other URI string goes to FFmpeg unchanged.
        val input = copiedSource?.toString() ?: if (sourceUri.startsWith("file:")) Paths.get(URI(sourceUri)).toString()
            else sourceUri
        val arguments = arrayOf(
            "-nostdin", "-y", "-v", "error",
            "-i", input,
            "-map", "0:a:0", "-vn",
            "-threads", "1",
            "-ac", "1",
            "-ar", "16000",
            "-t", seconds.toString(),
            "-f", "s16le",
            output.toString(),
        )
        // The coroutine suspends while FFmpeg runs asynchronously, with the continuation passed to
        // PreparePcmSessionCallback; after 180 seconds withTimeout cancels it, which invokes
        // PreparePcmCancelHandler with the session.
        withTimeout(180_000) { suspendCancellableCoroutine<Unit> { continuation ->
            val session = FFmpegKit.executeWithArgumentsAsync(arguments, PreparePcmSessionCallback(continuation))
            continuation.invokeOnCancellation(PreparePcmCancelHandler(session))
        } }
    } finally { copiedSource?.let(Files::deleteIfExists) }
}
