/*
 * Builds and reads a ZIP sync package of audio, optional cover art and a properties manifest
 * listing tracks, playlists and a SHA-256 digest per audio entry. Export streams every entry into
 * a hidden ".part" sibling, writes the manifest last, and only then moves the file onto the
 * target. Import rejects the old header and extracts allowed entries into a temporary directory
 * under the managed directory. It then checks the manifest, digests and target paths, and only
 * after all checks moves staged files into place inside FileRollback.run. The staging directory is
 * deleted in a finally block whether import returns or throws.
 */
package com.velvonor.player.sync

import com.velvonor.player.io.FileRollback
import com.velvonor.player.io.readUpTo
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Comparator
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Exports and imports unencrypted sync packages: a ZIP archive holding audio files,
 * artwork and a properties manifest with SHA-256 digests of the audio entries.
 */
class PlainSyncPackage {
    /**
     * Result of an import: tracks in manifest order, each pointing at its final file under the
     * managed directory, and playlists that refer only to those tracks.
     */
    data class Imported(
        val tracks: List<Track>,
        val playlists: List<Playlist>,
    )

    /**
     * Pairs a manifest track with where its audio and artwork sit in staging and where they go
     * once committed; both artwork fields are null together when there is no usable cover.
     */
    private data class PendingTrack(
        val track: Track,
        val stagedAudio: Path,
        val targetAudio: Path,
        val stagedArtwork: Path?,
        val targetArtwork: Path?,
    )

    /**
     * Writes a package for the given tracks and playlists; a null audio stream from openAudio
     * leaves that track out of the package and out of every playlist.
     */
    fun export(
        target: Path,
        tracks: List<Track>,
        playlists: List<Playlist>,
        openAudio: (Track) -> InputStream?,
        openArtwork: (Track) -> InputStream?,
    ) {
        target.parent?.let(Files::createDirectories)
        /**
         * The temporary file sits beside the target so the final move stays within one directory,
         * e.g. "sync.zip" is built as ".sync.zip.part".
         */
        val part = target.resolveSibling(".${target.fileName}.part")
        Files.deleteIfExists(part)
        try {
            // Both streams are closed, finishing the ZIP, before the move; moving inside the use
            // block would publish an incomplete archive.
            BufferedOutputStream(Files.newOutputStream(part)).use { buffered ->
                ZipOutputStream(buffered).use { zip ->
                    writeArchive(zip, tracks, playlists, openAudio, openArtwork)
                }
            }
            moveIntoPlace(part, target)
        } catch (throwable: Throwable) {
            // Any failure, including one in the move, removes the part file and rethrows the
            // original throwable.
            Files.deleteIfExists(part)
            throw throwable
        }
    }

    /**
     * Same import with no commit callback and no cancellation checks.
     */
    fun import(
        source: Path,
        managedDirectory: Path,
    ): Imported = import(source, managedDirectory, onCommit = {})

    /**
     * checkCancelled is polled between steps and can only abort by throwing; onCommit sees the
     * result after files are moved, still inside FileRollback.run.
     */
    fun import(
        source: Path,
        managedDirectory: Path,
        onCommit: (Imported) -> Unit,
        checkCancelled: () -> Unit = {},
    ): Imported {
        checkCancelled()
        require(Files.isRegularFile(source)) { "歌单文件不存在" }
        Files.createDirectories(managedDirectory)
        // The real path resolves symlinks in the directory itself, so later startsWith checks
        // compare against its physical location.
        val managedRoot = managedDirectory.toRealPath()
        // Staging inside the managed directory puts staged files and their targets on one file
        // store.
        val staging = Files.createTempDirectory(managedRoot, ".sync-import-")
        try {
            // Only the first ENCRYPTED_MAGIC.size bytes are read; this stream is closed before
            // extractWhitelisted reopens the file from the start.
            BufferedInputStream(Files.newInputStream(source)).use { input ->
                val legacyMagic = ENCRYPTED_MAGIC
                val header = input.readUpTo(legacyMagic.size)
                require(!header.contentEquals(legacyMagic)) {
                    "这是旧版加密歌单文件，请在对端设备重新导出免密码歌单文件后再导入"
                }
            }
            extractWhitelisted(source, staging, checkCancelled)
            val manifestPath = staging.resolve(MANIFEST_ENTRY)
            require(Files.isRegularFile(manifestPath)) { "歌单文件缺少清单" }
            val manifest = Properties()
            Files.newBufferedReader(manifestPath, StandardCharsets.UTF_8).use { manifest.load(it) }

            // Must equal the string createManifest writes; any other value or a missing key stops
            // the import before any file is moved.
            require(manifest.getProperty("format") == "resonance-sync-1") { "不支持的歌单文件版本" }
            // Verifies each track's digest and computes its destination; nothing under managedRoot
            // is written yet.
            val pendingTracks = validateTracks(manifest, staging, managedRoot, checkCancelled)
            val importedTracks = pendingTracks.map { it.track }
            val importedMap = importedTracks.associateBy { it.id }
            // Playlists are built from the validated tracks only, so a reference to an id outside
            // this package is dropped.
            val importedPlaylists = readPlaylists(manifest, importedMap, checkCancelled)
            val imported = Imported(importedTracks, importedPlaylists)
            val targetPaths =
                pendingTracks.flatMap { pending ->
                    listOfNotNull(pending.targetAudio, pending.targetArtwork)
                }
            // Rejects two tracks mapping to one file, where one move would overwrite another's
            // committed file.
            require(targetPaths.distinct().size == targetPaths.size) { "歌单文件包含重复的目标文件" }
            targetPaths.forEach { target ->
                var parent = target.parent
                // Walks from the target's directory up to managedRoot; for root/art/x.cover it
                // checks root/art, and for an audio file directly under the root the loop does not
                // run.
                while (parent != managedRoot) {
                    require(
                        parent.startsWith(managedRoot) &&
                            !Files.isSymbolicLink(parent),
                    ) {
                        "歌单文件目标路径越界"
                    }
                    parent = parent.parent
                }
                require(!Files.isSymbolicLink(target)) { "歌单文件目标不能是符号链接" }
            }
            // Sums the sizes of targets that already exist, the files about to be replaced; new
            // targets count as zero.
            val managedBytes =
                targetPaths.filter(Files::isRegularFile).sumOf { path -> Files.size(path) }
            require(Files.getFileStore(managedRoot).usableSpace >= managedBytes + MIN_FREE_BYTES) {
                "空间不足，无法保留导入回退副本"
            }
            checkCancelled()
            // The moves and the callback run inside FileRollback.run over all target paths; a
            // throw from checkCancelled or onCommit leaves the block.
            return FileRollback.run(targetPaths) {
                commitTracks(pendingTracks, checkCancelled)
                checkCancelled()
                onCommit(imported)
                imported
            }
        } finally {
            deleteTree(staging)
        }
    }

    /**
     * The manifest describes only tracks whose audio entry was actually written.
     */
    private fun writeArchive(
        zip: ZipOutputStream,
        tracks: List<Track>,
        playlists: List<Playlist>,
        openAudio: (Track) -> InputStream?,
        openArtwork: (Track) -> InputStream?,
    ) {
        val entryTracks = mutableListOf<Track>()
        val audioHashes = LinkedHashMap<String, String>()
        val artworkIds = LinkedHashSet<String>()
        // Duplicate ids keep their first occurrence, so one id produces at most one audio entry
        // name.
        val uniqueTracks = tracks.distinctBy { it.id }
        uniqueTracks.forEach { track ->
            val audio = openAudio(track) ?: return@forEach
            // Gives e.g. "audio/<24 hex chars>.flac"; createManifest recomputes the same name, so
            // both must stay in step.
            val audioName = "audio/${safeId(track.id)}.${audioExtension(track)}"
            audio.use { input ->
                zip.putNextEntry(ZipEntry(audioName))
                // The digest covers exactly the bytes written to the entry, which import
                // recomputes from the extracted file.
                audioHashes[track.id] = input.copyAndDigest(zip)
            }
            zip.closeEntry()

            // Art has no digest; a null stream means no art entry and no artwork key.
            openArtwork(track)?.use { artwork ->
                zip.putNextEntry(ZipEntry("art/${safeId(track.id)}.cover"))
                artwork.copyTo(zip)
                zip.closeEntry()
                artworkIds += track.id
            }
            entryTracks += track
        }
        // Playlists keep their order and metadata but lose tracks without an audio entry, so
        // import can resolve every reference.
        val packageTrackIds = entryTracks.map { it.id }.toSet()
        val exportedPlaylists =
            playlists.map { playlist ->
                playlist.copy(tracks = playlist.tracks.filter { it.id in packageTrackIds })
            }
        val manifest =
            createManifest(entryTracks, exportedPlaylists, audioHashes, artworkIds)
        zip.putNextEntry(ZipEntry(MANIFEST_ENTRY))
        manifest.store(zip, "Resonance sync package")
        zip.closeEntry()
    }

    /**
     * Flattens data into indexed keys, e.g. the second track's title is "track.1.title" and
     * playlist 0's third reference is "playlist.0.track.2"; the counts tell import how many
     * indices to read.
     */
    private fun createManifest(
        tracks: List<Track>,
        playlists: List<Playlist>,
        audioHashes: Map<String, String>,
        artworkIds: Set<String>,
    ): Properties =
        Properties().apply {
            setProperty("format", "resonance-sync-1")
            setProperty("track.count", tracks.size.toString())
            tracks.forEachIndexed { index, track ->
                val prefix = "track.$index."
                setProperty("${prefix}id", track.id)
                setProperty("${prefix}title", track.title)
                setProperty("${prefix}artist", track.artist)
                setProperty("${prefix}album", track.album)
                setProperty("${prefix}duration", track.durationText)
                setProperty("${prefix}seed", track.artworkSeed.toString())
                setProperty("${prefix}favorite", track.isFavorite.toString())
                setProperty(
                    "${prefix}audio",
                    "audio/${safeId(track.id)}.${audioExtension(track)}",
                )
                setProperty("${prefix}mime", track.mimeType)
                // getValue throws if a track has no digest; writeArchive records one for every
                // track it passes here.
                setProperty("${prefix}sha256", audioHashes.getValue(track.id))
                if (track.id in artworkIds) {
                    setProperty("${prefix}artwork", "art/${safeId(track.id)}.cover")
                }
            }
            setProperty("playlist.count", playlists.size.toString())
            playlists.forEachIndexed { index, playlist ->
                val prefix = "playlist.$index."
                setProperty("${prefix}id", playlist.id)
                setProperty("${prefix}name", playlist.name)
                setProperty("${prefix}subtitle", playlist.subtitle)
                setProperty("${prefix}seed", playlist.artworkSeed.toString())
                // Counts the filtered references, matching the indexed keys written below.
                setProperty("${prefix}track.count", playlist.tracks.size.toString())
                playlist.tracks.forEachIndexed { trackIndex, track ->
                    setProperty("${prefix}track.$trackIndex", track.id)
                }
            }
        }

    /**
     * Reads tracks 0 until track.count, checks each against its staged audio, and returns them
     * with staging and target paths in manifest order.
     */
    private fun validateTracks(
        manifest: Properties,
        staging: Path,
        managedRoot: Path,
        checkCancelled: () -> Unit,
    ): List<PendingTrack> {
        // A missing or non-numeric count fails through error() with IllegalStateException;
        // out-of-range values fail require with IllegalArgumentException.
        val trackCount =
            manifest.getProperty("track.count")?.toIntOrNull()
                ?: error("曲目清单无效")
        require(trackCount in 0..MAX_ITEMS) { "歌单文件曲目数量异常" }
        val trackIds = HashSet<String>()
        return List(trackCount) { index ->
            checkCancelled()
            val prefix = "track.$index."
            val id = manifest.required("${prefix}id")
            require(id.isNotBlank() && trackIds.add(id)) { "曲目ID为空或重复" }
            val audioEntry = manifest.required("${prefix}audio")
            require(audioEntry.startsWith("audio/")) { "曲目音频路径无效" }
            // safeResolve rejects names such as "audio/../../x" that normalize outside staging.
            val stagedAudio = staging.safeResolve(audioEntry)
            require(Files.isRegularFile(stagedAudio)) { "曲目数据缺失：$id" }
            // Compares the lowercase hex SHA-256 of the extracted file exactly with the manifest
            // value.
            require(stagedAudio.sha256(checkCancelled) == manifest.required("${prefix}sha256")) { "曲目校验失败：$id" }

            // "audio/ab.FLAC" gives "flac"; a name with no dot gives "" and is rejected below.
            val extension = audioEntry.substringAfterLast('.', "").lowercase()
            require(extension in AUDIO_EXTENSIONS) { "歌单文件包含不支持的音频类型" }
            // The target name comes from the id, not the package path, so importing the same id
            // again replaces the same file.
            val targetAudio = managedRoot.resolve("${safeId(id)}.$extension")
            val artworkEntry = manifest.getProperty("${prefix}artwork")
            val stagedArtwork = artworkEntry?.let {
                require(it.startsWith("art/")) { "封面路径无效" }
                val path = staging.safeResolve(it)
                // A listed cover that was not extracted is ignored instead of failing the import.
                path.takeIf(Files::isRegularFile)
            }
            val targetArtwork = stagedArtwork?.let { managedRoot.resolve("art").resolve("${safeId(id)}.cover") }
            val track = Track(
                id = id,
                title = manifest.required("${prefix}title"),
                artist = manifest.required("${prefix}artist"),
                album = manifest.required("${prefix}album"),
                durationText = manifest.getProperty("${prefix}duration") ?: "0:00",
                artworkSeed = manifest.getProperty("${prefix}seed")?.toIntOrNull() ?: id.hashCode(),
                isFavorite = manifest.getProperty("${prefix}favorite").toBoolean(),
                sourceUri = targetAudio.toString(),
                artworkPath = targetArtwork?.toString(),
                mimeType = manifest.getProperty("${prefix}mime") ?: "audio/mpeg",
            )
            PendingTrack(track, stagedAudio, targetAudio, stagedArtwork, targetArtwork)
        }
    }

    /**
     * Moves staged files in list order; earlier tracks stay moved if a later move or cancellation
     * throws.
     */
    private fun commitTracks(
        tracks: List<PendingTrack>,
        checkCancelled: () -> Unit,
    ): List<Track> {
        tracks.forEach { pending ->
            checkCancelled()
            moveIntoPlace(pending.stagedAudio, pending.targetAudio)
            if (pending.stagedArtwork != null && pending.targetArtwork != null) {
                moveIntoPlace(pending.stagedArtwork, pending.targetArtwork)
            }
        }
        return tracks.map { it.track }
    }

    /**
     * Reads playlist.count playlists, 0 when the key is absent, resolving each reference through
     * the validated track map.
     */
    private fun readPlaylists(
        manifest: Properties,
        tracks: Map<String, Track>,
        checkCancelled: () -> Unit,
    ): List<Playlist> {
        val count = manifest.getProperty("playlist.count")?.let { it.toIntOrNull() ?: error("歌单数量不是有效整数") } ?: 0
        require(count in 0..MAX_ITEMS) { "歌单文件歌单数量异常" }
        val playlistIds = HashSet<String>()
        // The running total caps references across all playlists at MAX_REFERENCES even when each
        // playlist is within MAX_ITEMS.
        var totalReferences = 0L
        return List(count) { index ->
                checkCancelled()
                val prefix = "playlist.$index."
                val id = manifest.required("${prefix}id")
                require(id.isNotBlank() && playlistIds.add(id)) { "歌单ID为空或重复" }
                val trackCount = manifest.getProperty("${prefix}track.count")?.let { it.toIntOrNull() ?: error("歌单引用数量不是有效整数") } ?: 0
                require(trackCount in 0..MAX_ITEMS) { "歌单引用数量异常" }
                totalReferences += trackCount
                require(totalReferences <= MAX_REFERENCES) { "歌单总引用数量过多" }
                Playlist(
                    id = id,
                    name = manifest.required("${prefix}name"),
                    subtitle = manifest.getProperty("${prefix}subtitle") ?: "${trackCount} 首",
                    tracks = List(trackCount) { trackIndex ->
                        if (trackIndex % 256 == 0) checkCancelled()
                        // A missing key or unknown id yields null and filterNotNull drops it, so a
                        // playlist can be shorter than its declared count.
                        tracks[manifest.getProperty("${prefix}track.$trackIndex")]
                    }.filterNotNull(),
                    artworkSeed = manifest.getProperty("${prefix}seed")?.toIntOrNull() ?: id.hashCode(),
                )
            }
    }

    /**
     * Only the manifest name and the audio/ and art/ prefixes are allowed; entry count, per-entry
     * size, total size and free space are all limited.
     */
    private fun extractWhitelisted(source: Path, staging: Path, checkCancelled: () -> Unit) {
        ZipInputStream(BufferedInputStream(Files.newInputStream(source))).use { zip ->
            val output = HashSet<Path>()
            var total = 0L
            var entries = 0
            val fileStore = Files.getFileStore(staging)
            val manifestTarget = staging.safeResolve(MANIFEST_ENTRY)
            // The smaller of MAX_ARCHIVE_BYTES and free space minus MIN_FREE_BYTES, floored at 0;
            // with 100 MiB free it is 84 MiB.
            val extractBudget =
                minOf(
                    MAX_ARCHIVE_BYTES,
                    (fileStore.usableSpace - MIN_FREE_BYTES).coerceAtLeast(0L),
                )
            while (true) {
                checkCancelled()
                val entry = zip.nextEntry ?: break
                entries += 1
                // The limit is 200,001, audio and art for MAX_ITEMS tracks plus the manifest;
                // directory entries count too.
                require(entries <= MAX_ARCHIVE_ENTRIES) { "歌单文件条目数量过多" }
                require(
                    entry.name == MANIFEST_ENTRY ||
                        entry.name.startsWith("audio/") ||
                        entry.name.startsWith("art/")
                ) { "歌单文件包含不允许的条目" }
                val target = staging.safeResolve(entry.name)
                // Names that normalize to one path, e.g. "audio/a" and "audio/./a", are rejected
                // as duplicates.
                require(output.add(target)) { "歌单文件包含重复条目" }
                if (entry.isDirectory) {
                    zip.closeEntry()
                    continue
                }
                // An unknown size (-1) is allowed; the byte counters below still apply.
                require(entry.size <= extractBudget) { "可用空间不足以解压歌单文件" }
                // Parent directories are created from the entry name because a ZIP need not
                // contain directory entries.
                target.parent?.let(Files::createDirectories)
                Files.newOutputStream(target).use { stream ->
                    val buffer = ByteArray(256 * 1024)
                    var entryBytes = 0L
                    while (true) {
                        checkCancelled()
                        val read = zip.read(buffer)
                        if (read < 0) break
                        entryBytes += read
                        total += read
                        // Checked per chunk while writing, so an entry whose header understates or
                        // omits its size is still stopped.
                        require(entryBytes <= MAX_ENTRY_BYTES) { "歌单文件中的单个文件过大" }
                        require(total <= extractBudget) { "歌单文件解压后过大或可用空间不足" }
                        // The manifest alone is capped at MAX_MANIFEST_BYTES before it is loaded
                        // into memory.
                        require(target != manifestTarget || entryBytes <= MAX_MANIFEST_BYTES) { "歌单清单过大" }
                        // Re-checks free space roughly once per 4 MiB written.
                        if (entryBytes % (4 * 1024 * 1024) < 256 * 1024) {
                            require(
                                Files.getFileStore(staging).usableSpace >=
                                    read + MIN_FREE_BYTES
                            ) { "可用空间不足" }
                        }
                        stream.write(buffer, 0, read)
                    }
                }
                zip.closeEntry()
            }
        }
    }

    /**
     * Both sides are normalized, so "." and ".." segments cannot pass the startsWith check.
     */
    private fun Path.safeResolve(relative: String): Path {
        val resolved = resolve(relative).normalize()
        require(resolved.startsWith(normalize())) { "歌单文件路径越界" }
        return resolved
    }

    /**
     * Returns lowercase SHA-256 hex and leaves output open so the caller can close the ZIP entry.
     */
    private fun InputStream.copyAndDigest(output: OutputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(256 * 1024)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
        }
        return digest.digest().toHex()
    }

    /**
     * Hashes this file in 256 KiB reads, polling cancellation before each read.
     */
    private fun Path.sha256(checkCancelled: () -> Unit): String {
        val digest = MessageDigest.getInstance("SHA-256")
        BufferedInputStream(Files.newInputStream(this)).use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                checkCancelled()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHex()
    }

    /**
     * Takes the first 12 bytes of the UTF-8 SHA-256 as 24 hex characters, so any id gives a
     * fixed-length name with no path separators.
     */
    private fun safeId(id: String): String =
        MessageDigest.getInstance("SHA-256").digest(id.toByteArray(StandardCharsets.UTF_8))
            .take(12)
            .toByteArray()
            .toHex()

    /**
     * "…/song.FLAC?x=1" gives "flac"; without a known extension the MIME type decides, and
     * anything unmapped becomes "mp3".
     */
    private fun audioExtension(track: Track): String {
        val fromUri = track.sourceUri.orEmpty().substringBefore('?').substringAfterLast('.', "")
            .lowercase()
        if (fromUri in AUDIO_EXTENSIONS) return fromUri
        return when (track.mimeType) {
            "audio/mp4", "audio/aac" -> "m4a"
            "audio/flac", "audio/x-flac" -> "flac"
            "audio/ogg", "audio/opus" -> "ogg"
            "audio/wav", "audio/x-wav" -> "wav"
            else -> "mp3"
        }
    }

    /**
     * Two lowercase hex digits per byte; a negative byte such as -1 formats as "ff".
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private fun Properties.required(key: String): String =
        getProperty(key) ?: error("同步清单缺少 $key")

    /**
     * Tries an atomic replacing move and, if that throws, repeats it as a plain replacing move.
     */
    private fun moveIntoPlace(source: Path, target: Path) {
        target.parent?.let(Files::createDirectories)
        runCatching {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.onFailure {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Reverse path order deletes children before their directories, e.g. staging/audio/x.mp3
     * before staging/audio.
     */
    private fun deleteTree(root: Path) {
        if (!Files.exists(root)) return
        Files.walk(root).use { stream -> stream.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists) }
    }

    private companion object {
        const val MANIFEST_ENTRY = "manifest.properties"
        const val MAX_ITEMS = 100_000
        const val MAX_REFERENCES = 1_000_000L
        const val MAX_ENTRY_BYTES = 4L * 1024L * 1024L * 1024L
        const val MAX_ARCHIVE_BYTES = 512L * 1024L * 1024L * 1024L
        const val MAX_ARCHIVE_ENTRIES = MAX_ITEMS * 2 + 1
        const val MAX_MANIFEST_BYTES = 16L * 1024L * 1024L
        const val MIN_FREE_BYTES = 16L * 1024L * 1024L
        val AUDIO_EXTENSIONS = setOf("mp3", "flac", "m4a", "aac", "ogg", "opus", "wav", "wma", "ape")
        val ENCRYPTED_MAGIC = "RESONPKG".toByteArray(StandardCharsets.US_ASCII)
    }
}
