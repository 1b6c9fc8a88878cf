/*
 * Stores the app's local music library on Android. A managed track list lives in a properties file
 * under filesDir. A JSON snapshot adds more tracks and a list of removed ids, and favorites come
 * from shared preferences; catalogNow merges all three. Playlists are kept in shared preferences
 * under flat indexed keys, and the previous contents are copied to a backup store before each
 * save. Every read-modify-write of these stores runs inside synchronized on one interned path
 * string. Because JVM monitors are reentrant, nested calls such as update → playlistsNow →
 * catalogNow do not deadlock. Deleting a track stops its playback, deletes the audio, then purges
 * the id from the managed list, favorites and playlists, and adds it to the removed ids.
 */
package com.velvonor.player.features

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import com.velvonor.player.PlaybackService
import com.velvonor.player.io.AtomicPropertiesFile
import com.velvonor.player.media.Mp3Import
import com.velvonor.player.model.AudioFileInfo
import com.velvonor.player.model.AudioRelinkMatch
import com.velvonor.player.model.DeleteTrackReport
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.model.VideoImportRequest
import com.velvonor.player.model.prepareAudioRelinkUpdates
import com.velvonor.player.platform.AndroidLocalAudioIdentity
import com.velvonor.player.platform.AndroidLocalCatalog
import com.velvonor.player.playback.ListeningStatsStore
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray

class AndroidMusicAccess(internal val context: Context) : MusicLibraryAccess {
    /**
     * Private app storage; the JSON store, artwork copies and listening stats all resolve under
     * this path.
     */
    private val root = context.filesDir.toPath()
    private val json = MusicJsonStore(root.resolve("music-assistant"))
    /**
     * getExternalFilesDir returns null when external storage is unavailable, so imports then fall
     * back to internal filesDir.
     */
    val musicDirectory = (context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        ?: context.filesDir).toPath().resolve("Resonance")

    override suspend fun tracks(): List<Track> = withContext(Dispatchers.IO) { catalogNow().tracks }

    /**
     * Returns false with no active network or no capabilities. VALIDATED means the system
     * confirmed internet access. With unmeteredOnly set, a validated but metered mobile connection
     * still yields false.
     */
    override suspend fun automaticDownloadsAllowed(unmeteredOnly: Boolean): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
            (!unmeteredOnly || !manager.isActiveNetworkMetered)
    }

    override suspend fun audioAvailable(track: Track): Boolean = withContext(Dispatchers.IO) {
        isAudioAvailable(track)
    }

    /**
     * Builds the same merged view as catalogNow, but adds the caller's catalog. associateBy keeps
     * each id at its first position and lets the later source win, so managed entries override
     * catalog entries, which override snapshot entries. Removed ids are then filtered out and the
     * favorite flags refreshed. Returns the number of relinked tracks and the error strings.
     */
    fun replaceAudioBatch(
        matches: List<AudioRelinkMatch>,
        catalog: List<Track>,
        checkActive: () -> Unit,
    ): Pair<Int, List<String>> = synchronized(lock(context)) {
        val managed = readManaged(context)
        val snapshot = json.read()
        // removedIds holds tombstones written by bury; a missing array means nothing has been
        // removed.
        val removed = snapshot.optJSONArray("removedIds")?.let { array ->
            List(array.length()) { array.getString(it) }.toSet()
        } ?: emptySet()
        val favorites = context.getSharedPreferences("resonance_favorites", Context.MODE_PRIVATE)
            .getStringSet("ids", emptySet()).orEmpty()
        val baseline = (MusicFeatureCodec.tracks(snapshot.optJSONArray("librarySnapshot")) +
            catalog + managed).associateBy { it.id }.values
            .filterNot { it.id in removed }
            .map { it.copy(isFavorite = favorites.contains(it.id)) }
        val (updates, errors) = prepareAudioRelinkUpdates(
            matches = matches,
            currentTracks = baseline,
            available = { track ->
                val source = track.sourceUri ?: return@prepareAudioRelinkUpdates false
                runCatching {
                    // A content URI is probed by opening and closing a read descriptor. A file:
                    // URI is turned into a path, and any other string is treated as a plain path.
                    // Any exception counts as unavailable.
                    if (source.startsWith("content:")) {
                        context.contentResolver.openAssetFileDescriptor(Uri.parse(source), "r")
                            ?.use { true } ?: false
                    } else {
                        with(File(if (source.startsWith("file:")) URI(source).path else source)) {
                            isFile && canRead()
                        }
                    }
                }.getOrDefault(false)
            },
            checkActive = checkActive,
        )
        if (updates.isNotEmpty()) {
            // Invoked once more after the availability probes and before anything is persisted.
            checkActive()
            // Updates replace managed entries with the same id in place, and new ids are appended.
            writeManaged(context, (managed + updates).associateBy { it.id }.values.toList())
        }
        updates.size to errors
    }

    /**
     * Snapshot tracks and managed tracks are merged, minus tombstoned ids. Identity merging,
     * favorites and the active track are left to AndroidLocalAudioIdentity.
     */
    internal fun catalogNow(): AndroidLocalCatalog = synchronized(lock(context)) {
        val snapshot = json.read()
        val removed = snapshot.optJSONArray("removedIds")?.let { array ->
            List(array.length()) { array.getString(it) }.toSet()
        } ?: emptySet()
        val favorites = context.getSharedPreferences("resonance_favorites", Context.MODE_PRIVATE)
            .getStringSet("ids", emptySet())
            .orEmpty()
        val tracks = (MusicFeatureCodec.tracks(snapshot.optJSONArray("librarySnapshot"))
            + readManaged(context))
            .filterNot { it.id in removed }
        AndroidLocalAudioIdentity(context).merge(
            tracks = tracks,
            favorites = favorites,
            activeId = PlaybackService.activeMusicId,
        )
    }

    override suspend fun playlists(): List<Playlist> = withContext(Dispatchers.IO) { playlistsNow() }

    internal fun playlistsNow(): List<Playlist> = synchronized(lock(context)) {
        val primary = context.getSharedPreferences("resonance_playlists", Context.MODE_PRIVATE)
        val backup = context.getSharedPreferences("resonance_playlists_backup", Context.MODE_PRIVATE)
        // The primary store is used whenever it has a count key. Otherwise the copy left by the
        // last successful backup in savePlaylistsNow is read.
        val preferences = if (primary.contains("count")) primary else backup
        val catalog = catalogNow()
        val tracks = catalog.tracks.associateBy { it.id }
        // Clamped so that a corrupt negative or huge count cannot produce a broken range or an
        // unbounded loop.
        val count = preferences.getInt("count", 0).coerceIn(0, 100_000)
        (0 until count).mapNotNull { index ->
            val prefix = "playlist.$index."
            // Slots with no id are skipped, so the result can be shorter than count.
            val id = preferences.getString(prefix + "id", null) ?: return@mapNotNull null
            val storedTracks = preferences.getString(prefix + "tracks", "").orEmpty()
                .split(',').filter(String::isNotBlank)
            Playlist(
                id = id,
                name = preferences.getString(prefix + "name", "未命名歌单").orEmpty(),
                subtitle = preferences.getString(prefix + "subtitle", "").orEmpty(),
                tracks = storedTracks.mapIndexedNotNull { trackIndex, trackId ->
                    tracks[catalog.resolve(trackId)] ?: preferences.getString("${prefix}catalog.$trackIndex.title", null)?.let {
                        Track(
                            trackId,
                            it,
                            preferences.getString("${prefix}catalog.$trackIndex.artist", "未知歌手").orEmpty(),
                            preferences.getString("${prefix}catalog.$trackIndex.album", "未知专辑").orEmpty(),
                            preferences.getString("${prefix}catalog.$trackIndex.duration", "0:00").orEmpty(),
                            preferences.getInt("${prefix}catalog.$trackIndex.seed", 0),
                            artworkPath = preferences.getString("${prefix}catalog.$trackIndex.artwork", null),
                        )
                    }
                }.distinctBy(Track::id),
                artworkSeed = preferences.getInt(prefix + "seed", 0),
            )
        }
    }

    override suspend fun savePlaylists(playlists: List<Playlist>) = savePlaylistsNow(playlists)

    internal fun savePlaylistsNow(playlists: List<Playlist>) = synchronized(lock(context)) {
        val primary = context.getSharedPreferences("resonance_playlists", Context.MODE_PRIVATE)
        // The staged clear is followed by copying only String, Int and Boolean values. Those are
        // the only types savePlaylistsNow writes.
        val backup = context.getSharedPreferences("resonance_playlists_backup", Context.MODE_PRIVATE).edit().clear()
        for ((key, value) in primary.all) {
            when (value) {
                is String -> backup.putString(key, value)
                is Int -> backup.putInt(key, value)
                is Boolean -> backup.putBoolean(key, value)
            }
        }
        // The backup is committed only when the primary already holds data. When it holds none,
        // the staged clear is discarded and the older backup survives.
        check(!primary.contains("count") || backup.commit()) { "歌单备份失败" }
        // The primary is cleared and rewritten wholesale, so keys left over from longer or removed
        // playlists disappear.
        val editor = primary.edit().clear().putInt("count", playlists.size)
        for ((index, playlist) in playlists.withIndex()) {
            val prefix = "playlist.$index."
            editor.putString(prefix + "id", playlist.id)
                .putString(prefix + "name", playlist.name)
                .putString(prefix + "subtitle", playlist.subtitle)
                .putInt(prefix + "seed", playlist.artworkSeed)
                .putString(prefix + "tracks", playlist.tracks.joinToString(",") { it.id })
            // Per-track fields are cached so that playlistsNow can rebuild tracks that have left
            // the catalog. A null artworkPath passed to putString removes that key.
            for ((trackIndex, track) in playlist.tracks.withIndex()) {
                val catalog = prefix + "catalog.$trackIndex."
                editor.putString(catalog + "title", track.title)
                    .putString(catalog + "artist", track.artist)
                    .putString(catalog + "album", track.album)
                    .putString(catalog + "duration", track.durationText)
                    .putInt(catalog + "seed", track.artworkSeed)
                    .putBoolean(catalog + "favorite", track.isFavorite)
                    .putString(catalog + "artwork", track.artworkPath)
                    .putString(catalog + "mime", track.mimeType)
            }
        }
        // commit is synchronous; a false result throws IllegalStateException with the message.
        check(editor.commit()) { "歌单保存失败" }
    }

    /**
     * Runs on the caller's dispatcher, not IO. The managed entry is upserted, then every playlist
     * copy of the same id is swapped for the new value.
     */
    override suspend fun update(track: Track) = synchronized(lock(context)) {
        val tracks = readManaged(context)
        // The updated track keeps its place in the managed list, or is appended if it was absent.
        writeManaged(context, (tracks + track).associateBy { it.id }.values.toList())
        val updatedPlaylists = playlistsNow().map { playlist ->
            playlist.copy(tracks = playlist.tracks.map { if (it.id == track.id) track else it })
        }
        savePlaylistsNow(updatedPlaylists)
    }

    override suspend fun favorite(track: Track, value: Boolean) {
        withContext(Dispatchers.IO) {
        synchronized(lock(context)) {
            // Ids that the catalog treats as the same audio; all of them are cleared so that only
            // one alias stays favorited.
            val equivalent = catalogNow().equivalentIds(track.id)
            val preferences = context.getSharedPreferences("resonance_favorites", Context.MODE_PRIVATE)
            val favorites = preferences.getStringSet("ids", emptySet())
                .orEmpty()
                .toMutableSet()
            favorites.removeAll(equivalent)
            // Only the requested id is stored, even when the favorite was set through an alias.
            if (value) favorites.add(track.id)
            check(preferences.edit().putStringSet("ids", favorites).commit())
            // Managed entries under any equivalent id get the new flag, keeping the properties
            // file consistent with preferences.
            val updated = readManaged(context)
                .map { if (it.id in equivalent) it.copy(isFavorite = value) else it }
            writeManaged(context, updated)
        }
        }
    }

    override fun playingTrackId(): String? = PlaybackService.activeMusicId

    /**
     * A fresh stats store is opened on each call. No recorded stats, or zero seconds and zero
     * plays, means not listened.
     */
    override fun hasListened(trackId: String): Boolean = ListeningStatsStore(root)
        .getTrackStats(trackId)
        ?.let { it.totalSeconds > 0 || it.playCount > 0 }
        ?: false

    override suspend fun delete(track: Track): DeleteTrackReport {
        // Playback stops before the file is deleted; deletion itself runs outside the lock.
        PlaybackService.stopTrack(track.id)
        val audioRemoved = withContext(Dispatchers.IO) { deleteSourceFile(track) }
        val audioUri = track.sourceUri
        // If a track with a source could not have its file removed, nothing is changed. Tracks
        // with a null or blank source continue as record-only removals.
        if ((!audioRemoved) && !audioUri.isNullOrBlank()) {
            return DeleteTrackReport(
                success = false,
                fileDeleted = false,
                message = "存储提供方未批准删除；曲库记录已保留",
            )
        }

        val message = synchronized(lock(context)) {
            // Purge order inside one lock: the managed list, favorites, playlists, then a
            // tombstone. Snapshot copies of the track are hidden by the tombstone, not deleted.
            writeManaged(context, readManaged(context).filterNot { it.id == track.id })
            val preferences = context.getSharedPreferences("resonance_favorites", Context.MODE_PRIVATE)
            check(preferences.edit().putStringSet("ids", preferences.getStringSet("ids", emptySet()).orEmpty() - track.id).commit()) { "收藏更新失败" }
            savePlaylistsNow(playlistsNow().map { it.copy(tracks = it.tracks.filterNot { item -> item.id == track.id }) })
            bury(setOf(track.id))
            if (audioRemoved) "音频已删除" else "已移除离线记录"
        }
        return DeleteTrackReport(
            success = true,
            fileDeleted = audioRemoved,
            message = message,
            removedTrackIds = setOf(track.id),
        )
    }

    /**
     * Merges the new ids into the existing tombstones. The set removes duplicates and keeps
     * existing ids first.
     */
    internal fun bury(trackIds: Set<String>) = json.update { snapshot ->
        val removed = snapshot.optJSONArray("removedIds")
        val ids = buildSet {
            if (removed != null) for (index in 0 until removed.length()) add(removed.getString(index))
            addAll(trackIds)
        }
        snapshot.put("removedIds", JSONArray(ids.toList()))
    }

    override suspend fun importAudio(
        path: Path,
        request: VideoImportRequest,
        cover: Path?,
    ): Track = withContext(Dispatchers.IO) {
        // Files are named by content hash, so importing the same audio again maps to the same id
        // and target.
        Files.createDirectories(musicDirectory)
        val id = Mp3Import.hash(path)
        // Without a dot in the name the extension defaults to mp3.
        val extension = path.fileName.toString().substringAfterLast('.', "mp3")
        val target = musicDirectory.resolve("$id.$extension")
        // When the target already exists, the input file is not moved and stays where it is.
        if (!Files.isRegularFile(target)) {
            Files.move(path, target, StandardCopyOption.REPLACE_EXISTING)
        }
        // The cover is copied, not moved, to artwork/<id>.cover, and only if it is a regular file.
        // Otherwise artworkPath stays null.
        val artwork = cover
            ?.takeIf { Files.isRegularFile(it) }
            ?.let { external ->
                val directory = root.resolve("artwork")
                Files.createDirectories(directory)
                val artworkFile = directory.resolve("$id.cover")
                Files.copy(external, artworkFile, StandardCopyOption.REPLACE_EXISTING)
                artworkFile.toString()
            }
        val metadata = MediaMetadataRetriever()
        // Milliseconds are converted to whole seconds and formatted as m:ss. For example, 245000
        // ms gives 245 s, which is "4:05". Minutes do not roll into hours, so 3725 s is "62:05".
        // Missing or unparsable metadata gives "0:00".
        val durationText = try {
            metadata.setDataSource(target.toString())
            val duration = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.div(1000L)
                ?: 0L
            "%d:%02d".format(duration / 60, duration % 60)
        } finally {
            // The retriever is released even if setDataSource throws.
            metadata.release()
        }
        val track = Track(
            id = id,
            title = request.title,
            artist = request.artist,
            album = request.album,
            durationText = durationText,
            artworkSeed = id.hashCode(),
            sourceUri = target.toUri().toString(),
            artworkPath = artwork,
            mimeType = Mp3Import.mime(extension),
        )
        // Upsert by id, so a re-import refreshes the stored metadata.
        synchronized(lock(context)) {
            val existing = readManaged(context)
            writeManaged(context, (existing + track).associateBy { it.id }.values.toList())
        }
        track
    }

    override suspend fun adoptRestoredAudio(previous: Track, imported: Track): Track {
        // The imported audio takes over the previous track's id and favorite flag.
        val restored = imported.copy(id = previous.id, isFavorite = previous.isFavorite)
        synchronized(lock(context)) {
            // Both the old and imported entries are dropped, and the restored track is appended at
            // the end. Playlists below are rewritten only where they reference the previous id.
            val tracks = readManaged(context).filterNot { it.id == imported.id || it.id == previous.id } + restored
            writeManaged(context, tracks)
            val playlists = playlistsNow().map { playlist ->
                playlist.copy(
                    tracks = playlist.tracks.map { if (it.id == previous.id) restored else it },
                )
            }
            savePlaylistsNow(playlists)
        }
        return restored
    }

    override suspend fun audioInfo(track: Track): AudioFileInfo = withContext(Dispatchers.IO) {
        audioInfoOf(track)
    }

    override suspend fun transcode(
        input: Path,
        output: Path,
        request: VideoImportRequest,
        cover: Path?,
    ) = withTimeout(10 * 60L * 1_000L) {
        transcodeWithFfmpeg(input, output, request, cover)
    }

    override suspend fun prepareSpeechAudio(track: Track, output: Path) {
        // Speech preparation is capped at 1801 seconds (30 min + 1 s), while analysis uses only
        // the first 90 seconds.
        preparePcm(track, output, 30 * 60 + 1)
    }

    override suspend fun prepareAnalysisAudio(track: Track, output: Path) {
        preparePcm(track, output, 90)
    }

    override suspend fun audioRevision(track: Track): String = withContext(Dispatchers.IO) {
        audioRevisionOf(track)
    }

    private suspend fun preparePcm(track: Track, output: Path, seconds: Int) {
        withContext(Dispatchers.IO) {
            // Delegates to the top-level preparePcm, passing this instance and the same limit;
            // this overload only adds the IO dispatcher.
            preparePcm(track, this@AndroidMusicAccess, seconds, output)
        }
    }

    companion object {
        // Interned files-dir path, so every instance for the same app shares one monitor.
        fun lock(context: Context): String = context.filesDir.absolutePath.intern()

        /**
         * An absent count yields an empty list. Slots missing id or source are skipped. A blank
         * source or artwork becomes null, and other fields fall back to the defaults shown.
         */
        fun readManaged(context: Context): List<Track> = synchronized(lock(context)) {
            val values = AtomicPropertiesFile.read(
                context.filesDir.toPath().resolve("synced-library.properties"),
            ) { AtomicPropertiesFile.validIndexed(it, "track", "source") }
            val count = values.getProperty("count")?.toIntOrNull() ?: 0
            (0 until count).mapNotNull { index ->
                val p = "track.$index."
                val id = values.getProperty(p + "id") ?: return@mapNotNull null
                val source = values.getProperty(p + "source") ?: return@mapNotNull null
                Track(
                    id,
                    values.getProperty(p + "title", "未知歌曲"),
                    values.getProperty(p + "artist", "未知歌手"),
                    values.getProperty(p + "album", "本地音乐"),
                    values.getProperty(p + "duration", "0:00"),
                    values.getProperty(p + "seed", "0").toIntOrNull() ?: 0,
                    values.getProperty(p + "favorite", "false").toBoolean(),
                    source.ifBlank { null },
                    values.getProperty(p + "artwork")?.takeIf { it.isNotBlank() },
                    values.getProperty(p + "mime", "audio/mpeg"),
                )
            }
        }
        /**
         * The whole file is rewritten from the list, and indices follow list order. Null source
         * and artwork are stored as empty strings, which readManaged maps back to null.
         */
        fun writeManaged(context: Context, tracks: List<Track>) = synchronized(lock(context)) {
            val values = Properties().apply {
                setProperty("count", tracks.size.toString())
                tracks.forEachIndexed { index, track ->
                    val p = "track.$index."
                    mapOf(
                        "id" to track.id,
                        "source" to track.sourceUri.orEmpty(),
                        "title" to track.title,
                        "artist" to track.artist,
                        "album" to track.album,
                        "duration" to track.durationText,
                        "seed" to track.artworkSeed.toString(),
                        "favorite" to track.isFavorite.toString(),
                        "artwork" to track.artworkPath.orEmpty(),
                        "mime" to track.mimeType,
                    ).forEach { (key, value) -> setProperty(p + key, value) }
                }
            }
            AtomicPropertiesFile.write(
                path = context.filesDir.toPath().resolve("synced-library.properties"),
                properties = values,
                comment = "Resonance managed library",
            )
        }
    }
}
