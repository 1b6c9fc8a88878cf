// Stand-in for ffmpeg-kit's completion callback (see FFmpegKit.kt).
package com.arthenica.ffmpegkit

fun interface FFmpegSessionCompleteCallback {
    fun apply(session: FFmpegSession)
}
