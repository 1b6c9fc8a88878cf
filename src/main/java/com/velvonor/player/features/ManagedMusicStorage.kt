/*
 * Keeps a record, in the JSON store under "ownedAudio", of audio files inside the managed
 * directory, reports their sizes and keep status, and deletes the ones that are not needed.
 * register writes one entry per track id. report joins those entries with library tracks and
 * playlists, and can group entries by content hash to find duplicates. cleanup and checkBudget
 * both call report before acting. Every file operation goes through path, which only accepts files
 * under the directory.
 */
package com.velvonor.player.features

import com.velvonor.player.media.Mp3Import
import com.velvonor.player.model.DAILY_PLAYLIST_ID
import com.velvonor.player.model.ManagedAudioEntry
import com.velvonor.player.model.MusicCleanupReport
import com.velvonor.player.model.MusicStorageReport
import com.velvonor.player.model.Track
import java.net.URI
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

internal class ManagedMusicStorage(
    private val store: MusicJsonStore,
    private val directory: Path,
    private val library: MusicLibraryAccess,
) {
    /**
     * Sources outside the directory are not recorded. If an entry already exists, its permanent
     * flag and createdAt are kept and the argument is ignored. Each call resets evicted to false.
     */
    fun register(track: Track, permanent: Boolean = false) {
        val file = path(track.sourceUri) ?: return
        store.update { root ->
            val old = root.optJSONObject("ownedAudio")?.optJSONObject(track.id)
            root.put("ownedAudio", (root.optJSONObject("ownedAudio") ?: JSONObject()).put(track.id, JSONObject()
                .put("path", file.toString())
                .put("track", MusicFeatureCodec.track(track))
                .put("permanent", old?.optBoolean("permanent") ?: permanent)
                .put("createdAt", old?.optLong("createdAt") ?: System.currentTimeMillis())
                .put("evicted", false)))
        }
    }

    suspend fun report(checkDuplicates: Boolean = false): MusicStorageReport {
        val tracks = library.tracks()
        val byId = tracks.associateBy { it.id }
        val origins = store.read().optJSONObject("videoOrigins")
        // Ids listed in videoOrigins but missing from ownedAudio are registered here. The store is
        // re-read for each key, so registrations made earlier in the loop are seen.
        origins?.keys()?.forEach { key ->
            val id = origins.optString(key)
            if (store.read().optJSONObject("ownedAudio")?.has(id) != true) {
                byId[id]?.let { register(it) }
            }
        }
        // The daily playlist is excluded, so being in it alone never marks a file as saved.
        val playlistIds = library.playlists().filterNot { it.id == DAILY_PLAYLIST_ID }.flatMap { it.tracks }.map { it.id }.toSet()
        val owned = store.read().optJSONObject("ownedAudio") ?: JSONObject()
        val byPath = tracks.mapNotNull { track -> path(track.sourceUri)?.let { it to track } }.groupBy({ it.first }, { it.second })
        val base = owned.keys().asSequence().mapNotNull { id ->
            val item = owned.optJSONObject(id) ?: return@mapNotNull null
            // If the library no longer has the id, the track snapshot stored in the entry is used
            // instead. Entries whose stored path no longer passes path are dropped.
            val track = byId[id] ?: runCatching { MusicFeatureCodec.track(item.getJSONObject("track")) }.getOrNull() ?: return@mapNotNull null
            val file = path(item.optString("path")) ?: return@mapNotNull null
            val others = byPath[file].orEmpty()
            // A file counts as saved if it, or any track sharing it, is kept deliberately.
            val saved = item.optBoolean("permanent") || track.isFavorite || id in playlistIds || others.any { it.isFavorite || it.id in playlistIds }
            // Size is 0 when the file is missing or is a link. The entry counts as playing if this
            // track, or any track sharing its file, is the current one.
            ManagedAudioEntry(track, if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) Files.size(file) else 0L, saved, others.any { it.id == library.playingTrackId() } || id == library.playingTrackId())
        }.toList()
        // Only entries with bytes above zero are hashed. Cancellation is checked before each hash.
        val duplicateGroups = if (checkDuplicates) base.filter { it.bytes > 0 }.groupBy { entry -> currentCoroutineContext().ensureActive(); Mp3Import.hash(path(owned.getJSONObject(entry.track.id).getString("path"))!!) } else emptyMap()
        // Each entry lists the other ids in its hash group when that group has more than one
        // member. For example, if A, B and C share a hash, A gets [B, C].
        val entries = base.map { entry ->
            entry.copy(duplicates = duplicateGroups.values.firstOrNull { group -> group.size > 1 && group.any { it.track.id == entry.track.id } }?.filterNot { it.track.id == entry.track.id }?.map { it.track.id }.orEmpty())
        }
        // Totals count each file once, even when several entries point at it.
        val unique = entries.distinctBy { owned.optJSONObject(it.track.id)?.optString("path") }
        // Free space is 0 when the directory cannot be created or queried. checkBudget treats 0 as
        // unknown.
        val free = runCatching { Files.createDirectories(directory); Files.getFileStore(directory).usableSpace }.getOrDefault(0L)
        return MusicStorageReport(
            entries,
            unique.sumOf { it.bytes },
            unique.filterNot { it.saved }.sumOf { it.bytes },
            unique.filter { it.saved }.sumOf { it.bytes },
            free,
        )
    }

    suspend fun cleanup(ids: List<String>, allowSaved: Boolean): MusicCleanupReport {
        var cleared = 0L
        val released = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        // At most 300 distinct ids are handled, in the given order.
        ids.distinct().take(300).forEach { id ->
            currentCoroutineContext().ensureActive()
            // The report is rebuilt for every id, so earlier deletions are reflected. Unknown ids
            // are skipped silently.
            val entry = report().entries.firstOrNull { it.track.id == id } ?: return@forEach
            if (entry.playing || (entry.saved && !allowSaved)) {
                skipped += "${entry.track.title}：已保存或正在播放，已保留"
                return@forEach
            }
            val item = store.read().optJSONObject("ownedAudio")?.optJSONObject(id) ?: return@forEach
            val file = path(item.optString("path")) ?: return@forEach
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return@forEach
            val track = entry.track
            // The file is left in place while another library track still points at it.
            if (library.tracks().any { it.id != id && path(it.sourceUri) == file }) {
                skipped += "${track.title}：同一文件仍被其他歌曲引用"
                return@forEach
            }
            try {
                // References are switched away before deleting, and restored if the file stays.
                val unavailable = track.copy(sourceUri = null)
                updateReferences(id, unavailable)
                if (Files.deleteIfExists(file)) {
                    cleared += entry.bytes
                    released += id
                    store.update { item -> item.optJSONObject("ownedAudio")?.optJSONObject(id)?.put("evicted", true)?.put("track", MusicFeatureCodec.track(unavailable)) }
                } else {
                    // deleteIfExists returned false, meaning nothing was deleted, so the original
                    // source is put back.
                    updateReferences(id, track)
                }
            } catch (error: Exception) {
                // References are restored only if the file survived. Cancellation is rethrown
                // after that restore.
                if (Files.exists(file)) runCatching { updateReferences(id, track) }
                if (error is CancellationException) throw error
                skipped += "${track.title}：未能释放本地文件"
            }
        }
        return MusicCleanupReport(released.size, cleared, skipped)
    }

    /**
     * Replaces the library track, and every playlist occurrence of the id, with the given copy.
     */
    private suspend fun updateReferences(id: String, track: Track) {
        library.update(track)
        library.savePlaylists(library.playlists().map { list -> list.copy(tracks = list.tracks.map { existing -> if (existing.id == id) track else existing }) })
    }

    suspend fun checkBudget(extra: Long, temporary: Boolean, limitMb: Int) {
        val report = report()
        // require throws IllegalArgumentException unless free space covers MIN_BYTES plus extra.
        // The check is skipped when free space is unknown (0).
        require(report.freeBytes == 0L || report.freeBytes >= MIN_BYTES + extra) { "可用空间不足，已保留现有歌曲" }
        // The limit is clamped to 64–8192 MB. For example, limitMb 10 becomes 64 × 1024 × 1024 =
        // 67108864 bytes. Unsaved bytes count as temporary.
        if (temporary && report.temporaryBytes + extra > limitMb.coerceIn(64, 8192) * 1024L * 1024) throw IllegalArgumentException("临时下载已达到空间上限，请到“下载与空间”清理或调整上限")
    }

    // Resolves a source to a path inside the managed directory, or null for anything outside it.
    internal fun path(source: String?): Path? = runCatching {
        // Content and http(s) sources are never local managed files.
        if (source.isNullOrBlank() || source.startsWith("content:") || source.startsWith("http")) return@runCatching null
        val candidate = (if (source.startsWith("file:")) Paths.get(URI(source)) else Paths.get(source)).toAbsolutePath().normalize()
        val root = directory.toAbsolutePath().normalize()
        candidate.takeIf {
            // The candidate must be under the root, must not be the root itself, and must not be a
            // symlink. An existing file must have its real path under the real root. A new file's
            // parent must either be missing or resolve under the root. Any exception yields null.
            it.startsWith(root) && it != root && !Files.isSymbolicLink(it) && if (Files.exists(it)) it.toRealPath().startsWith(root.toRealPath()) else !Files.exists(it.parent) || it.parent.toRealPath().startsWith(root.toRealPath())
        }
    }.getOrNull()

    /**
     * 32 MiB kept free beyond each request.
     */
    private companion object { const val MIN_BYTES = 32L * 1024 * 1024 }
}
