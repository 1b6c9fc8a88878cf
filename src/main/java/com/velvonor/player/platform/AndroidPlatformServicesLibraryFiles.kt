package com.velvonor.player.platform

import android.content.ContentValues
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.ReturnCode
import com.velvonor.player.features.AndroidMusicAccess
import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.features.transcodeWithFfmpeg
import com.velvonor.player.io.ImportControl
import com.velvonor.player.media.Mp3Import
import com.velvonor.player.model.ExportedPackage
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.ImportReport
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.SyncReport
import com.velvonor.player.model.Track
import com.velvonor.player.model.VideoImportRequest
import com.velvonor.player.model.syncPackageFileName
import com.velvonor.player.model.uniqueSyncPackageFileName
import com.velvonor.player.sync.PlainSyncPackage
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Locale
import kotlin.coroutines.resume
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

private val audioExtensions = setOf("mp3", "flac", "m4a", "aac", "ogg", "opus", "wav", "wma", "ape", "alac", "aiff")

/** Audio documents under [tree] (a tree document URI or a file: folder), with their relative paths, in path order. */
internal fun AndroidPlatformServices.audioDocuments(tree: Uri, control: ImportControl): List<Pair<DocumentFile, String>> {
    val root = if (tree.scheme == "file") DocumentFile.fromFile(File(requireNotNull(tree.path)))
    else checkNotNull(DocumentFile.fromTreeUri(activity, tree)) { "无法读取所选文件夹" }
    val found = mutableListOf<Pair<DocumentFile, String>>()
    fun walk(folder: DocumentFile, prefix: String) {
        for (child in folder.listFiles()) {
            control.check()
            val name = child.name.orEmpty()
            if (child.isDirectory) walk(child, "$prefix$name/")
            else if (name.substringAfterLast('.', "").lowercase(Locale.ROOT) in audioExtensions || child.type?.startsWith("audio/") == true) {
                found += child to "$prefix$name"
            }
        }
    }
    walk(root, "")
    return found.sortedBy { it.second }
}

/** Imports every audio file under [tree] into the managed library, reading its tags; MP3 conversion on request. */
internal suspend fun AndroidPlatformServices.importFolder(
    tree: Uri,
    convertToMp3: Boolean,
    control: ImportControl,
    progress: (ImportProgress) -> Unit,
): ImportReport = withContext(Dispatchers.IO) {
    keepAccess(tree)
    progress(ImportProgress("扫描文件夹"))
    val files = try {
        audioDocuments(tree, control)
    } catch (_: CancellationException) {
        return@withContext ImportReport(emptyList(), cancelled = true)
    }
    val known = loadSyncedTracks().map(Track::id).toSet()
    val imported = mutableListOf<Track>()
    val warnings = mutableListOf<String>()
    var converted = 0
    var existing = 0
    var cancelled = false
    for ((index, entry) in files.withIndex()) {
        val (file, relative) = entry
        try {
            control.check()
            progress(ImportProgress("导入中", relative, index, files.size, index.toFloat() / files.size))
            val id = "local:" + MusicJsonStore.hash(file.uri.toString())
            if (id in known) {
                existing += 1
                continue
            }
            var track = readTags(id, file)
            if (convertToMp3 && track.mimeType != "audio/mpeg") {
                track = convertToMp3(track)
                converted += 1
            }
            imported += track
        } catch (_: CancellationException) {
            cancelled = true
            break
        } catch (error: Exception) {
            warnings += "$relative：${error.message.orEmpty()}"
        }
    }
    if (imported.isNotEmpty()) {
        synchronized(AndroidMusicAccess.lock(activity)) { saveSyncedTracks(loadSyncedTracks() + imported) }
    }
    progress(ImportProgress("完成", completed = imported.size, total = files.size, fraction = 1f))
    ImportReport(
        tracks = imported,
        skippedCount = warnings.size,
        warnings = warnings,
        cancelled = cancelled,
        convertedTrackCount = converted.takeIf { convertToMp3 },
        existingTrackCount = existing,
    )
}

private fun AndroidPlatformServices.readTags(id: String, file: DocumentFile): Track {
    val name = file.name.orEmpty()
    val extension = name.substringAfterLast('.', "mp3")
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(activity, file.uri)
        fun tag(key: Int) = retriever.extractMetadata(key)?.trim()?.takeIf(String::isNotEmpty)
        val seconds = (tag(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000L
        return Track(
            id = id,
            title = tag(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: name.substringBeforeLast('.'),
            artist = tag(MediaMetadataRetriever.METADATA_KEY_ARTIST) ?: tag(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST) ?: "未知歌手",
            album = tag(MediaMetadataRetriever.METADATA_KEY_ALBUM) ?: "本地音乐",
            durationText = "%d:%02d".format(seconds / 60, seconds % 60),
            artworkSeed = id.hashCode(),
            sourceUri = file.uri.toString(),
            mimeType = file.type?.takeIf { it.startsWith("audio/") } ?: Mp3Import.mime(extension),
        )
    } finally {
        retriever.release()
    }
}

/** Encodes the track to an MP3 in the app's music folder (ffmpeg, 320 kbit/s, tags kept). */
private suspend fun AndroidPlatformServices.convertToMp3(track: Track): Track {
    val source = Uri.parse(requireNotNull(track.sourceUri))
    val input = if (source.scheme == "file") requireNotNull(source.path) else FFmpegKitConfig.getSafParameterForRead(activity, source)
    val directory = AndroidMusicAccess(activity).musicDirectory
    Files.createDirectories(directory)
    val output = directory.resolve(MusicJsonStore.hash(track.id) + ".mp3")
    try {
        transcodeWithFfmpeg(Paths.get(input), output, VideoImportRequest(track.sourceUri.orEmpty(), track.title, track.artist, track.album), null)
    } finally {
        if (input != source.path) Files.deleteIfExists(Paths.get(input))
    }
    return track.copy(sourceUri = output.toUri().toString(), mimeType = "audio/mpeg")
}

private fun AndroidPlatformServices.openSource(track: Track): InputStream? {
    val source = track.sourceUri ?: return null
    val uri = Uri.parse(source)
    return if (uri.scheme == null) File(source).inputStream() else activity.contentResolver.openInputStream(uri)
}

/** Writes a sync package (one playlist, or the whole library) to Downloads/Resonance. */
internal suspend fun AndroidPlatformServices.exportSyncPackage(playlistId: String): SyncReport = withContext(Dispatchers.IO) {
    val playlists = loadPlaylists()
    val playlist = playlists.firstOrNull { it.id == playlistId }
    val chosen = playlist?.let(::listOf) ?: playlists
    val tracks = (playlist?.tracks ?: loadLibrary()).filter { it.sourceUri != null }
    val name = uniqueSyncPackageFileName(syncPackageFileName(playlist?.name)) { exportedPackageExists(it) }
    val staged = Files.createTempFile(activity.cacheDir.toPath(), "sync-", ".resonance")
    try {
        PlainSyncPackage().export(staged, tracks, chosen, { openSource(it) }, { track ->
            track.artworkPath?.let(::File)?.takeIf(File::isFile)?.inputStream()
        })
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/Resonance")
            }
            val target = checkNotNull(activity.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)) { "无法写入下载目录" }
            checkNotNull(activity.contentResolver.openOutputStream(target)).use { Files.copy(staged, it) }
        } else {
            @Suppress("DEPRECATION")
            val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Resonance").apply { mkdirs() }
            Files.copy(staged, File(folder, name).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        }
        SyncReport(
            true, "已导出 ${tracks.size} 首歌曲", tracks.size, chosen.size,
            ExportedPackage(name, exportDirectoryUri().toString(), "打开下载/Resonance", exportDirectoryUri().toString()),
        )
    } catch (error: Exception) {
        SyncReport(false, "导出失败：${error.message.orEmpty()}")
    } finally {
        Files.deleteIfExists(staged)
    }
}

/** Whether Downloads/Resonance already holds a file named [name]. */
private fun AndroidPlatformServices.exportedPackageExists(name: String): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        activity.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID),
            "${MediaStore.Downloads.DISPLAY_NAME} = ? AND ${MediaStore.Downloads.RELATIVE_PATH} = ?",
            arrayOf(name, "${Environment.DIRECTORY_DOWNLOADS}/Resonance/"), null,
        )?.use { it.count > 0 } == true
    } else {
        @Suppress("DEPRECATION")
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Resonance/$name").exists()
    }

/** Reads a sync package the user picks and merges its tracks and playlists into the library. */
internal suspend fun AndroidPlatformServices.importSyncPackage(pick: suspend () -> Uri?): SyncReport {
    val uri = pick() ?: return SyncReport(false, "已取消导入", cancelled = true)
    return withContext(Dispatchers.IO) {
        val staged = Files.createTempFile(activity.cacheDir.toPath(), "sync-", ".resonance")
        try {
            checkNotNull(activity.contentResolver.openInputStream(uri)) { "无法读取歌单文件" }.use { Files.copy(it, staged, java.nio.file.StandardCopyOption.REPLACE_EXISTING) }
            val imported = PlainSyncPackage().import(staged, AndroidMusicAccess(activity).musicDirectory, onCommit = { result ->
                synchronized(AndroidMusicAccess.lock(activity)) {
                    saveSyncedTracks((loadSyncedTracks() + result.tracks).associateBy(Track::id).values.toList())
                    savePlaylistsNow((loadPlaylistsNow() + result.playlists).associateBy { it.id }.values.toList())
                }
            })
            SyncReport(true, "已导入 ${imported.tracks.size} 首歌曲、${imported.playlists.size} 个歌单", imported.tracks.size, imported.playlists.size)
        } catch (error: Exception) {
            SyncReport(false, "导入失败：${error.message.orEmpty()}")
        } finally {
            Files.deleteIfExists(staged)
        }
    }
}

/** Writes the lyrics into the audio file's "lyrics" tag with ffmpeg (local files only). */
internal suspend fun AndroidPlatformServices.embedLyrics(track: Track, lyrics: Lyrics): Boolean {
    val source = track.sourceUri ?: return false
    val path = (if (source.startsWith("file:")) Uri.parse(source).path else source.takeIf { Uri.parse(it).scheme == null }) ?: return false
    val input = File(path).takeIf(File::isFile) ?: return false
    val text = lyrics.lines.joinToString("\n") { line ->
        line.timestampMs?.let { "[%02d:%02d.%02d]".format(it / 60_000, it / 1000 % 60, it / 10 % 100) }.orEmpty() + line.text
    }
    val output = File(input.parentFile, ".lyrics-" + input.name)
    val arguments = arrayOf("-nostdin", "-y", "-v", "error", "-i", input.path, "-map", "0", "-c", "copy", "-metadata", "lyrics=$text", output.path)
    val success = suspendCancellableCoroutine { continuation ->
        val session = FFmpegKit.executeWithArgumentsAsync(arguments) { if (continuation.isActive) continuation.resume(ReturnCode.isSuccess(it.returnCode)) }
        continuation.invokeOnCancellation { FFmpegKit.cancel(session.sessionId) }
    }
    return withContext(Dispatchers.IO) {
        if (success) Files.move(output.toPath(), input.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING) else output.delete()
        success
    }
}
