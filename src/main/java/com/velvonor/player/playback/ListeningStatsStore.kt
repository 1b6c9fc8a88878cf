/*
 * Keeps per-track, per-day and total listening seconds in memory and persists them as one JSON
 * document in the storage directory, with a backup copy beside it. The constructor loads state
 * through loadFromDisk, which falls back to the backup when the main file fails validation.
 * recordPlayback updates the maps and may call flush, which serializes everything, saves the
 * previous valid file as backup and writes the new one through replace. Public members are
 * synchronized on the instance, so the maps and the dirty flag are only read or changed under that
 * lock.
 */
package com.velvonor.player.playback

import com.velvonor.player.model.AllListeningStats
import com.velvonor.player.model.TrackListeningStats
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

internal class ListeningStatsStore(
    private val storageDir: Path,
    private val flushIntervalMillis: Long = 0L,
) {
    private val file: Path = storageDir.resolve("listening-stats.json")
    private val backup: Path = storageDir.resolve("listening-stats.json.bak")
    /**
     * Keyed by trackId; each entry is replaced with a modified copy rather than changed in place.
     */
    private val trackMap = mutableMapOf<String, TrackListeningStats>()
    /**
     * Keyed by the local date formatted as yyyy-MM-dd; the value is the seconds listened on that
     * day.
     */
    private val dailyMap = mutableMapOf<String, Long>()
    private var totalListeningSeconds: Long = 0L
    /**
     * Set by recordPlayback and cleared by flush; flush writes nothing while it is false.
     */
    private var dirty = false
    /**
     * Zero means no flush has happened since construction, which forces the first recorded
     * playback to flush.
     */
    private var lastFlushNanos: Long = 0L

    init {
        loadFromDisk()
    }

    @Synchronized
    fun getTrackStats(trackId: String): TrackListeningStats? = trackMap[trackId]

    @Synchronized
    fun getAllStats(): AllListeningStats = AllListeningStats(
        totalListeningSeconds = totalListeningSeconds,
        tracks = trackMap.toMap(),
        daily = dailyMap.toMap(),
    )

    internal val hasPendingWrites: Boolean
        @Synchronized get() = dirty

    @Synchronized
    fun recordPlayback(
        trackId: String,
        deltaSeconds: Int,
        isCompleted: Boolean = false,
    ) {
        // A call with no positive time and no completion changes nothing, so it neither updates
        // lastPlayedAt nor marks the store dirty.
        if (deltaSeconds <= 0 && !isCompleted) return
        val existing = trackMap[trackId] ?: TrackListeningStats(trackId = trackId)
        // Negative deltas are clamped to zero in all three totals, so a completed call with
        // deltaSeconds -3 adds one play and zero seconds.
        trackMap[trackId] = existing.copy(
            totalSeconds = existing.totalSeconds + deltaSeconds.coerceAtLeast(0),
            playCount = existing.playCount + if (isCompleted) 1 else 0,
            lastPlayedAt = System.currentTimeMillis(),
        )
        totalListeningSeconds += deltaSeconds.coerceAtLeast(0)
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; the
        // day follows the default time zone.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
        dailyMap[day] = (dailyMap[day] ?: 0L) + deltaSeconds.coerceAtLeast(0)
        dirty = true
        // Flushes on the first record, on completion, or once the interval has elapsed. With the
        // default interval of 0 every call flushes; with 30000, a mid-track update 10 s after the
        // last flush stays in memory only.
        if (lastFlushNanos == 0L ||
            isCompleted ||
            (System.nanoTime() - lastFlushNanos) / 1_000_000 >= flushIntervalMillis
        ) {
            flush()
        }
    }

    @Synchronized
    fun flush() {
        if (!dirty) return
        val tracksJson = JSONObject()
        for ((id, stats) in trackMap) {
            tracksJson.put(id, JSONObject()
                .put("totalSeconds", stats.totalSeconds)
                .put("playCount", stats.playCount)
                .put("lastPlayedAt", stats.lastPlayedAt))
        }
        val dailyJson = JSONObject()
        for ((day, secs) in dailyMap) {
            dailyJson.put(day, secs)
        }
        val json = JSONObject()
            .put("totalListeningSeconds", totalListeningSeconds)
            .put("tracks", tracksJson)
            .put("daily", dailyJson)
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        // Keep the last valid file as backup before overwriting it.
        parse(file)?.let { replace(backup, it.toString().toByteArray(Charsets.UTF_8)) }
        replace(file, bytes)
        // Cleared only after the main file is written, so if replace throws, dirty stays set and
        // the next flush retries.
        dirty = false
        lastFlushNanos = System.nanoTime()
    }

    private fun loadFromDisk() {
        // Fall back to the backup, keeping a copy of the unreadable main file.
        val parsed = parse(file)
            ?: parse(backup)?.also {
                // The unreadable main file is copied under a unique temp name before the backup's
                // content overwrites it.
                if (Files.isRegularFile(file)) {
                    val quarantine = Files.createTempFile(
                        storageDir,
                        "listening-stats-corrupt-",
                        ".json",
                    )
                    Files.copy(file, quarantine, StandardCopyOption.REPLACE_EXISTING)
                }
                replace(file, it.toString().toByteArray(Charsets.UTF_8))
            }
        // Starting empty is allowed only when neither file exists; if either exists but fails to
        // parse, the constructor throws IllegalStateException.
        if (parsed == null) {
            check(!Files.exists(file) && !Files.exists(backup)) {
                "听歌记录损坏且没有可恢复备份，请保留记录文件后检查"
            }
            return
        }
        // parse has already read every key used here and checked that its value is non-negative,
        // so these reads do not fail on a parsed document.
        totalListeningSeconds = parsed.getLong("totalListeningSeconds")
        val tracks = parsed.getJSONObject("tracks")
        for (id in tracks.keys()) {
            val item = tracks.getJSONObject(id)
            trackMap[id] = TrackListeningStats(
                trackId = id,
                totalSeconds = item.getLong("totalSeconds"),
                playCount = item.getInt("playCount"),
                lastPlayedAt = item.getLong("lastPlayedAt"),
            )
        }
        val daily = parsed.getJSONObject("daily")
        for (day in daily.keys()) {
            dailyMap[day] = daily.getLong(day)
        }
    }

    /**
     * Returns null for a missing file and for any failure while reading, parsing or validating,
     * since runCatching catches every exception; negative totals, counts or timestamps count as
     * invalid.
     */
    private fun parse(path: Path): JSONObject? = runCatching {
        if (!Files.isRegularFile(path)) return@runCatching null
        JSONObject(String(Files.readAllBytes(path), Charsets.UTF_8)).also { json ->
            require(json.getLong("totalListeningSeconds") >= 0L)
            val tracks = json.getJSONObject("tracks")
            tracks.keys().forEach { id ->
                val track = tracks.getJSONObject(id)
                require(
                    track.getLong("totalSeconds") >= 0L &&
                        track.getInt("playCount") >= 0 &&
                        track.getLong("lastPlayedAt") >= 0L,
                )
            }
            val daily = json.getJSONObject("daily")
            daily.keys().forEach { day -> require(daily.getLong(day) >= 0L) }
        }
    }.getOrNull()

    private fun replace(target: Path, bytes: ByteArray) {
        Files.createDirectories(storageDir)
        // The temp file is created in the target's directory so the move can be an atomic rename;
        // where that is unsupported, a plain replacing move is used instead.
        val temp = Files.createTempFile(storageDir, ".listening-", ".tmp")
        try {
            Files.write(temp, bytes)
            try {
                Files.move(
                    temp,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp path no longer exists, so this only removes what a
            // failed write or move left behind.
            Files.deleteIfExists(temp)
        }
    }
}
