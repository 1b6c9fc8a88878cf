/*
 * Keeps one JSON document per directory with crash-tolerant writes, plus a JSON cache under a
 * cache subfolder whose entries are keyed by hash. Reads and updates both go through readUnlocked,
 * which falls back to a .bak copy when the main file is missing or fails to parse, and writes that
 * copy back as the main file. Each write first copies the current file to .bak, then writes the
 * new text to a temp file and moves it into place, so the target holds either the old or the new
 * contents. Every public operation locks on the interned absolute path, so stores for the same
 * file in one JVM take turns.
 */
package com.velvonor.player.features

import org.json.JSONObject
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

class MusicJsonStore(
    val directory: Path,
    fileName: String = "music-assistant.json",
) {
    init {
        // Any other name throws IllegalArgumentException when the store is constructed.
        require(fileName in setOf("music-assistant.json", "audio-features.json"))
    }

    private val file = directory.resolve(fileName)

    // Interned path string so every store on the same file shares one lock
    private val monitor: String
        get() = file.toAbsolutePath().normalize().toString().intern()

    fun read(): JSONObject = synchronized(monitor) { readUnlocked() }
    private fun readUnlocked(): JSONObject {
        readJsonOrNull(file)?.let { return it }
        // Main file missing or unreadable: fall back to the backup and restore it
        val backup = file.resolveSibling("${file.fileName}.bak")
        val backupJson = readJsonOrNull(backup)
        if (backupJson != null) {
            replaceJson(file, backupJson)
            return backupJson
        }
        // Reaching this point with either file present means neither could be parsed as a regular
        // JSON file, so it fails loudly; an empty object is returned only when neither file
        // exists.
        if (Files.exists(file) || Files.exists(backup)) {
            error("音乐助手数据损坏且没有可恢复备份，请保留数据文件后检查")
        }
        return JSONObject()
    }

    /**
     * Reading, changing and writing happen under one lock, so concurrent updates through any store
     * on this file cannot drop each other's edits; change mutates the object in place and its
     * return value is ignored.
     */
    fun update(change: (JSONObject) -> Unit) = synchronized(monitor) {
        val json = readUnlocked()
        change(json)
        writeJson(file, json)
    }

    fun cache(key: String): JSONObject? = synchronized(monitor) {
        // The file name is the 64-character SHA-256 hex of the key, so any key becomes a valid
        // file name; a missing or unparsable entry gives null.
        val target = directory.resolve("cache").resolve("${hash(key)}.json")
        runCatching {
            if (Files.isRegularFile(target)) JSONObject(String(Files.readAllBytes(target), Charsets.UTF_8)) else null
        }.getOrNull()
    }

    fun cache(key: String, value: JSONObject) = synchronized(monitor) {
        val target = directory.resolve("cache").resolve("${hash(key)}.json")
        // Cache writes also go through writeJson, so each entry keeps its own .bak.
        writeJson(target, value)
    }

    private fun readJsonOrNull(target: Path): JSONObject? = runCatching {
        if (Files.isRegularFile(target)) JSONObject(String(Files.readAllBytes(target), Charsets.UTF_8)) else null
    }.getOrNull()

    companion object {
        fun hash(text: String): String = hash(text.toByteArray(Charsets.UTF_8))

        // Each digest byte becomes two lowercase hex digits, for example -1 becomes "ff".
        fun hash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
            .digest(bytes).joinToString("") { "%02x".format(it) }

        fun writeJson(target: Path, json: JSONObject) {
            Files.createDirectories(target.parent)
            // Keep the previous contents as a .bak before overwriting
            if (Files.isRegularFile(target)) {
                // The old contents are copied to a temp file and then moved onto .bak, so the
                // backup is replaced in one step rather than written in place.
                val backup = Files.createTempFile(target.parent, ".assistant-backup-", ".tmp")
                try {
                    Files.copy(target, backup, StandardCopyOption.REPLACE_EXISTING)
                    move(backup, target.resolveSibling("${target.fileName}.bak"))
                } finally {
                    Files.deleteIfExists(backup)
                }
            }
            replaceJson(target, json)
        }

        private fun replaceJson(target: Path, json: JSONObject) {
            Files.createDirectories(target.parent)
            // The staging file sits in the target's own directory, so the move below is a rename
            // within one file system.
            val staging = Files.createTempFile(target.parent, ".assistant-", ".tmp")
            try {
                Files.write(staging, json.toString().toByteArray(Charsets.UTF_8))
                move(staging, target)
            } finally {
                Files.deleteIfExists(staging)
            }
        }

        private fun move(source: Path, target: Path) {
            try {
                Files.move(
                    source,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Fall back to a plain replace where atomic moves are unsupported
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }
}
