/*
 * Deletes a track's source by URI scheme and reports success. File and scheme-less sources go
 * through java.nio, and content URIs go through the ContentResolver. Other schemes and a missing
 * source return false.
 */
package com.velvonor.player.features

import android.net.Uri
import com.velvonor.player.model.Track
import java.nio.file.Files
import java.nio.file.Paths

internal suspend fun AndroidMusicAccess.deleteSourceFile(track: Track): Boolean {
    val sourceUri = track.sourceUri ?: return false
    var deleted = false
    val uri = Uri.parse(sourceUri)
    when (uri.scheme) {
        "file" -> uri.path?.let {
            Files.deleteIfExists(Paths.get(it))
            // Success means the file is gone afterwards, so a file that was already missing counts
            // as deleted.
            deleted = !Files.exists(Paths.get(it))
        }
        "content" -> {
            // Counts as deleted only when the resolver reports at least one removed row.
            if (context.contentResolver.delete(uri, null, null) > 0) {
                deleted = true
            }
        }
        null -> {
            Files.deleteIfExists(Paths.get(sourceUri))
            deleted = !Files.exists(Paths.get(sourceUri))
        }
    }
    return deleted
}
