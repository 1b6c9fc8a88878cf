/*
 * Resolves a cover to an existing local file or downloads an http(s) URL into destination,
 * yielding null on blank input, missing files or failed downloads.
 */
package com.velvonor.player.media

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CancellationException

suspend fun BilibiliClient.cover(url: String, destination: Path): Path? {
    if (url.isBlank()) return null
    if (!url.startsWith("http")) {
        return runCatching { Paths.get(url).takeIf(Files::isRegularFile) }.getOrNull()
    }
    return try {
        val safeUrl = url.replace("http://", "https://")
        transfer(safeUrl, destination, 10_000_000) { _, _ -> }
        destination
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        Files.deleteIfExists(destination)
        null
    }
}
