// Stand-in for ffmpeg-kit's FFmpegSession (see FFmpegKit.kt): one ffmpeg process, its output and exit code.
package com.arthenica.ffmpegkit

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * run merges stdout and stderr into logs, sets returnCode, then releases the latch
 * getAllLogsAsString waits on; a cancel kills the process and makes the code 255.
 */
class FFmpegSession internal constructor(val sessionId: Long, private val arguments: Array<String>) {
    private val logs = StringBuffer()
    private val finished = CountDownLatch(1)
    @Volatile private var process: Process? = null
    @Volatile private var cancelled = false

    @Volatile var returnCode: ReturnCode? = null
        private set
    @Volatile var failStackTrace: String? = null
        private set

    internal fun run(executable: String) {
        try {
            if (cancelled) return
            val started = ProcessBuilder(listOf(executable) + arguments).redirectErrorStream(true).start()
            process = started
            started.outputStream.close()
            started.inputStream.bufferedReader().forEachLine { logs.append(it).append('\n') }
            val code = started.waitFor()
            returnCode = ReturnCode(if (cancelled) ReturnCode.CANCEL else code)
        } catch (error: Exception) {
            failStackTrace = error.stackTraceToString()
            returnCode = ReturnCode(if (cancelled) ReturnCode.CANCEL else 1)
        } finally {
            if (returnCode == null) returnCode = ReturnCode(ReturnCode.CANCEL)
            finished.countDown()
        }
    }

    internal fun cancel() {
        cancelled = true
        process?.destroyForcibly()
    }

    /** ffmpeg's combined output (its log goes to stderr), waiting up to [waitTimeoutMs] for the end. */
    fun getAllLogsAsString(waitTimeoutMs: Int): String? {
        finished.await(waitTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
        return logs.toString()
    }
}
