/*
 * Builds a revision string from a track's source URI, byte size and last-modified time, so
 * changing the file changes the string.
 */
package com.velvonor.player.features

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.velvonor.player.model.Track
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

internal suspend fun AndroidMusicAccess.audioRevisionOf(track: Track): String {
    val sourceUri = track.sourceUri.orEmpty()
    val uri = Uri.parse(sourceUri)
    if (uri.scheme == "content") {
        val file = DocumentFile.fromSingleUri(context, uri)
        // When no DocumentFile is returned, both values are null and appear as "null" in the
        // string.
        return "$sourceUri:${file?.length()}:${file?.lastModified()}"
    }
    // file: URIs are converted through java.net.URI, and anything else is read as a plain path.
    // Files.size throws if the path does not exist.
    val path: Path = if (sourceUri.startsWith("file:")) Paths.get(URI(sourceUri)) else Paths.get(sourceUri)
    return "$sourceUri:${Files.size(path)}:${Files.getLastModifiedTime(path).toMillis()}"
}
