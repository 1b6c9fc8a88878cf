/*
 * Checks on the IO dispatcher whether a track's audio source can still be opened. It returns false
 * when the source is missing or any exception is thrown.
 */
package com.velvonor.player.platform

import android.net.Uri
import com.velvonor.player.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URI

internal suspend fun AndroidPlatformServices.audioFileAvailable(track: Track): Boolean {
    val source = track.sourceUri ?: return false
    return withContext(Dispatchers.IO) {
        try {
            if (source.startsWith("content:")) {
                // A content URI counts as available only if the resolver returns a descriptor,
                // which use closes immediately.
                activity.contentResolver.openAssetFileDescriptor(Uri.parse(source), "r")?.use { true } ?: false
            } else {
                // A file: URI is converted to its path, and any other string is checked as a plain
                // filesystem path.
                val path = if (source.startsWith("file:")) URI(source).path else source
                File(path).isFile
            }
        } catch (_: Exception) {
            false
        }
    }
}
