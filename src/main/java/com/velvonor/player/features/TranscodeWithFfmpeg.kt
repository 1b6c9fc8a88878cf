/*
 * Runs Mp3Import's FFmpeg arguments asynchronously and suspends the caller until the session
 * finishes, failing with the tail of FFmpeg's stack trace.
 */
package com.velvonor.player.features

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.velvonor.player.media.Mp3Import
import com.velvonor.player.model.VideoImportRequest
import java.nio.file.Path
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun transcodeWithFfmpeg(
    input: Path,
    output: Path,
    request: VideoImportRequest,
    cover: Path?,
) {
    suspendCancellableCoroutine<Unit> { continuation ->
        val session = FFmpegKit.executeWithArgumentsAsync(
            Mp3Import.arguments(input, output, request, cover),
        ) { finished ->
            if (!continuation.isActive) return@executeWithArgumentsAsync
            if (ReturnCode.isSuccess(finished.returnCode)) continuation.resume(Unit)
            else continuation.resumeWithException(
                IllegalStateException("音频转换失败：${finished.failStackTrace.orEmpty().takeLast(300)}"),
            )
        }
        // Cancelling the coroutine cancels the FFmpeg session by its id.
        continuation.invokeOnCancellation { FFmpegKit.cancel(session.sessionId) }
    }
}
