/*
 * Maps each track's source URI to a MediaStore audio row id so that tracks reaching the same row
 * share a key and merge into one entry. Resolution tries three steps in order: a direct MediaStore
 * URI, then a primary-volume document path looked up in a lazily loaded path-to-id table, then
 * MediaStore.getMediaUri on Q and later. Results are cached per source string for the life of the
 * instance. merge groups tracks by that key, picks one canonical track per group and records the
 * other ids as aliases.
 */
package com.velvonor.player.platform

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.velvonor.player.model.Track

/** Maps local tracks to MediaStore audio rows so that copies of the same file can be merged into one catalog entry. */
class AndroidLocalAudioIdentity(private val context: Context) {
    /**
     * Loaded once on first access; a failed query or null cursor leaves an empty map, so lookups
     * simply miss, rows without a path are skipped and a repeated path keeps the later id.
     */
    private val mediaIdsByPath by lazy {
        runCatching {
            buildMap {
                context.contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA),
                    null, null, null,
                )?.use { rows ->
                    while (rows.moveToNext()) rows.getString(1)?.let { path -> put(path, rows.getLong(0)) }
                }
            }
        }.getOrDefault(emptyMap())
    }
    private val mediaIds = mutableMapOf<String, Long?>()

    // Unresolvable sources are cached as null too.
    private fun mediaId(source: String): Long? {
        // The `in` test is needed because a cached null and a missing key both read as null.
        if (source in mediaIds) return mediaIds[source]
        return resolveMediaId(source).also { mediaIds[source] = it }
    }

    private fun resolveMediaId(source: String): Long? {
        val uri = Uri.parse(source)
        mediaRow(uri)?.let { return it }
        if (!DocumentsContract.isDocumentUri(context, uri)) return null
        if (uri.authority == DocumentsContract.EXTERNAL_STORAGE_PROVIDER_AUTHORITY) {
            val document = DocumentsContract.getDocumentId(uri)
            // For example, "primary:Music/a.mp3" gives "Music/a.mp3", while ids on other volumes
            // give an empty string and skip the lookup.
            val relative = document.substringAfter("primary:", "")
            // Empty, "." and ".." segments are rejected, so the joined string can only match a
            // literal storage-root path as stored in the DATA column.
            if (document.startsWith("primary:") && relative.isNotEmpty() && relative.split('/').all { it.isNotEmpty() && it != "." && it != ".." }) {
                mediaIdsByPath["${Environment.getExternalStorageDirectory().absolutePath}/$relative"]?.let { return it }
            }
        }
        // MediaStore.getMediaUri exists only from API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return runCatching { MediaStore.getMediaUri(context, uri)?.let(::mediaRow) }.getOrNull()
    }
    private fun mediaRow(uri: Uri): Long? = if (
        uri.scheme == ContentResolver.SCHEME_CONTENT &&
        uri.authority == MediaStore.AUTHORITY &&
        (uri.pathSegments.firstOrNull() == MediaStore.VOLUME_EXTERNAL_PRIMARY || uri.pathSegments.firstOrNull() == MediaStore.VOLUME_EXTERNAL) &&
        uri.pathSegments.drop(1).dropLast(1) in listOf(
            listOf("audio", "media"), listOf("file"),
        )
    ) runCatching { ContentUris.parseId(uri) }.getOrNull()?.takeIf { it >= 0 } else null

    /**
     * A resolved track gets a key like "media:42", and an unresolved one falls back to
     * "track:<id>", so it merges only with itself.
     */
    fun key(track: Track): String = track.sourceUri?.let(::mediaId)?.let { "media:$it" } ?: "track:${track.id}"

    fun merge(
        tracks: List<Track>,
        favorites: Set<String>,
        activeId: String? = null,
    ): AndroidLocalCatalog {
        val aliases = linkedMapOf<String, String>()
        // associateBy keeps the last track for each id, so duplicate ids collapse before grouping.
        tracks.associateBy(Track::id).values
            .groupBy(::key)
            .map { (_, group) ->
                val canonical = group.firstOrNull { it.id == activeId } ?: group.last()
                group.filterNot { it.id == canonical.id }.forEach { aliases[it.id] = canonical.id }
                // The merged track is a favorite if any member is one, and it takes the first
                // member source that is a direct MediaStore row, falling back to its own source.
                canonical.copy(
                    isFavorite = group.any { it.id in favorites || it.isFavorite },
                    sourceUri = group.firstNotNullOfOrNull { it.sourceUri?.takeIf { source -> mediaRow(Uri.parse(source)) != null } } ?: canonical.sourceUri,
                )
            }
            .let { return AndroidLocalCatalog(it, aliases) }
    }
}
