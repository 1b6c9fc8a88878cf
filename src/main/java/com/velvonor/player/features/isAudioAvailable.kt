package com.velvonor.player.features

import android.net.Uri
import com.velvonor.player.model.Track
import java.io.File
import java.net.URI

internal suspend fun AndroidMusicAccess.isAudioAvailable(track: Track): Boolean {
    val sourceUri = track.sourceUri ?: return false
    return try {
        if (sourceUri.startsWith("content:")) {
            // Being able to open the descriptor is enough to count the content as available.
            context.contentResolver.openAssetFileDescriptor(Uri.parse(sourceUri), "r")?.use { true } == true
        } else {
            // Plain paths and file: URIs count only when they name a regular file.
            File(if (sourceUri.startsWith("file:")) URI(sourceUri).path else sourceUri).isFile
        }
    } catch (e: Exception) {
        false
    }
}
