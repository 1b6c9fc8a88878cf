/*
 * Passes an FFmpeg session's completion on to a suspended coroutine. A successful return code
 * resumes it with Unit, and any other code resumes it with an IllegalStateException.
 */
package com.velvonor.player.features

import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import com.arthenica.ffmpegkit.ReturnCode
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class PreparePcmSessionCallback(
    private val continuation: CancellableContinuation<Unit>,
) : FFmpegSessionCompleteCallback {
    override fun apply(session: FFmpegSession) {
        // Returns without resuming when the continuation was already cancelled or resumed, since a
        // completed continuation cannot be resumed again.
        if (!continuation.isActive) return
        if (ReturnCode.isSuccess(session.returnCode)) {
            continuation.resume(Unit)
        } else {
            continuation.resumeWithException(IllegalStateException("准备语音音频失败"))
        }
    }
}
