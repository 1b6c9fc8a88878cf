/*
 * Streams a Bilibili media URL into a file, following redirects by recursion and re-checking the
 * scheme, port and host on every hop. Each hop runs in its own scope with a watchdog that
 * disconnects on cancellation, so a blocking read is interrupted. The size limit is enforced on
 * both the declared length and the running total, and progress is reported at most every 100 ms
 * plus once at the end.
 */
package com.velvonor.player.media

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

private suspend fun BilibiliClient.transfer(
    url: String,
    destination: Path,
    limit: Long,
    redirects: Int,
    progress: (downloaded: Long, total: Long) -> Unit
) {
    val uri = URI(url)
    require(uri.scheme == "https" && uri.userInfo == null && uri.port in listOf(-1, 443) &&
        BilibiliClient.isMediaHost(uri.host)) {
        "媒体地址不在 B 站允许的域名中"
    }
    val http = connection(url)
    coroutineScope {
        val watchdog = launch(Dispatchers.Default) {
            try {
                awaitCancellation()
            } finally {
                http.disconnect()
            }
        }
        try {
            if (http.responseCode in 300..399) {
                // Each hop decrements redirects, so a 3xx arriving with 0 left fails; a relative
                // Location is resolved against the current URI.
                require(redirects > 0) { "媒体跳转次数过多" }
                val location = http.getHeaderField("Location") ?: error("媒体跳转地址缺失")
                transfer(uri.resolve(location).toString(), destination, limit,
                    redirects - 1, progress)
                return@coroutineScope
            }
            check(http.responseCode == 200) { "媒体下载失败（HTTP ${http.responseCode}）" }
            val expected = http.contentLengthLong
            // An unknown length arrives as -1 and passes here; the running-total check below still
            // caps the download.
            require(expected <= limit) { "下载文件超过大小限制" }
            Files.createDirectories(destination.parent)
            http.inputStream.buffered(256 * 1024).use { input ->
                Files.newOutputStream(destination).buffered(256 * 1024).use { output ->
                    val buffer = ByteArray(256 * 1024)
                    var total = 0L
                    var lastReport = 0L
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        require(total <= limit) { "下载文件超过大小限制" }
                        output.write(buffer, 0, read)
                        val now = System.currentTimeMillis()
                        // lastReport starts at 0, so the first chunk always reports.
                        if (now - lastReport >= 100) {
                            progress(total, expected)
                            lastReport = now
                        }
                    }
                    // With a declared length of 1000, stopping at 900 bytes fails; when no length
                    // was declared, any non-empty body passes.
                    require(total > 0 && (expected <= 0 || total == expected)) { "音频下载不完整" }
                    progress(total, expected)
                }
            }
        } finally {
            watchdog.cancel()
            http.disconnect()
        }
    }
}
