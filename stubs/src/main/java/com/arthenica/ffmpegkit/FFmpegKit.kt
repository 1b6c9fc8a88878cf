// Stand-in for ffmpeg-kit (com.arthenica:ffmpeg-kit), which no registry serves. It keeps only the
// members this app calls and runs a real ffmpeg executable as a child process: the static build in
// ws.schild:jave-nativebin-linux64 / -linux-arm64 (picked by os.arch), else `ffmpeg` on the PATH.
package com.arthenica.ffmpegkit

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object FFmpegKit {
    private val ids = AtomicLong(0)
    private val running = ConcurrentHashMap<Long, FFmpegSession>()

    /** Starts ffmpeg with [arguments] on a background thread; [callback] runs when it has finished. */
    @JvmStatic
    fun executeWithArgumentsAsync(arguments: Array<String>, callback: FFmpegSessionCompleteCallback): FFmpegSession {
        val session = FFmpegSession(ids.incrementAndGet(), arguments)
        running[session.sessionId] = session
        Thread({
            try {
                session.run(executable())
            } finally {
                running.remove(session.sessionId)
                callback.apply(session)
            }
        }, "ffmpeg-session-${session.sessionId}").apply { isDaemon = true }.start()
        return session
    }

    /** Stops the session with this id; its return code then reads as cancelled. */
    @JvmStatic
    fun cancel(sessionId: Long) {
        running[sessionId]?.cancel()
    }

    private val binary: String by lazy {
        val arm = System.getProperty("os.arch").orEmpty().let { it == "aarch64" || it == "arm64" }
        val name = if (arm) "ffmpeg-aarch64" else "ffmpeg-amd64"
        val resource = FFmpegKit::class.java.classLoader?.getResource("ws/schild/jave/nativebin/$name")
            ?: return@lazy "ffmpeg"
        val target = File(System.getProperty("java.io.tmpdir"), "ffmpegkit-stand-in/${resource.openConnection().contentLengthLong}/$name")
        if (!target.canExecute()) {
            target.parentFile.mkdirs()
            val partial = File.createTempFile(name, ".part", target.parentFile)
            resource.openStream().use { input -> partial.outputStream().use { input.copyTo(it) } }
            partial.setExecutable(true)
            if (!partial.renameTo(target)) partial.delete()
        }
        target.absolutePath
    }

    internal fun executable(): String = binary
}
