/*
 * Cancels the wrapped FFmpeg session by its id whenever it is invoked, whatever the cause,
 * including null; its signature fits a coroutine cancellation handler.
 */
package com.velvonor.player.features

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession

internal class PreparePcmCancelHandler(
    private val session: FFmpegSession,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        FFmpegKit.cancel(session.sessionId)
    }
}
