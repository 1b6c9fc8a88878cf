/*
 * Reads and writes Properties files so that an interrupted write still leaves a usable copy. write
 * first copies the current file to a .bak sibling, then writes the new content to a temporary file
 * and moves it over the target. read tries the main file, then the backup, and rewrites the main
 * file from the backup when it falls back. It throws only when a file exists but neither copy
 * passes the validator. With no files at all, it returns empty Properties.
 */
package com.velvonor.player.io

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties

internal object AtomicPropertiesFile {
    fun read(path: Path, valid: (Properties) -> Boolean = { true }): Properties {
        // A valid main file is returned as is, and the backup is left untouched.
        readValid(path, valid)?.let { return it }
        val backup = path.resolveSibling("${path.fileName}.bak")
        readValid(backup, valid)?.let { restored ->
            replace(path, restored, "Recovered Resonance data")
            return restored
        }
        // This check separates a first run, which has no files, from corrupt data.
        if (Files.exists(path) || Files.exists(backup)) {
            error("本地数据损坏且没有可恢复备份：${path.fileName}")
        }
        return Properties()
    }

    fun write(path: Path, properties: Properties, comment: String) {
        Files.createDirectories(path.parent)
        if (Files.isRegularFile(path)) {
            val backup = path.resolveSibling("${path.fileName}.bak")
            // Copying to a temporary file first lets the backup be replaced by a move, so a
            // half-copied file never sits under the .bak name.
            val temporary = Files.createTempFile(path.parent, "${path.fileName}-backup-", ".tmp")
            try {
                Files.copy(path, temporary, StandardCopyOption.REPLACE_EXISTING)
                move(temporary, backup)
            } finally {
                // After a successful move the temporary file is already gone. After a failure this
                // removes the leftover.
                Files.deleteIfExists(temporary)
            }
        }
        replace(path, properties, comment)
    }

    private fun replace(path: Path, properties: Properties, comment: String) {
        Files.createDirectories(path.parent)
        val temporary = Files.createTempFile(path.parent, "${path.fileName}-", ".tmp")
        try {
            // The file is written in UTF-8, the same charset readValid loads with.
            Files.newBufferedWriter(temporary, StandardCharsets.UTF_8).use { properties.store(it, comment) }
            move(temporary, path)
        } finally {
            Files.deleteIfExists(temporary)
        }
    }

    @Throws(IOException::class)
    private fun move(source: Path, target: Path) {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            // This still replaces the target, but without an atomic move.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun readValid(path: Path, valid: (Properties) -> Boolean): Properties? {
        return try {
            if (!Files.isRegularFile(path)) return null
            Properties().apply {
                Files.newBufferedReader(path, StandardCharsets.UTF_8).use(::load)
                if (!valid(this)) return null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The count key is not prefixed. With count=2, prefix "track" and required "path", both
     * track.0.path and track.1.path must exist.
     */
    fun validIndexed(properties: Properties, prefix: String, required: String): Boolean {
        val count = properties.getProperty("count")?.toIntOrNull() ?: return false
        if (count !in 0..1_000_000) return false
        return (0 until count).all { properties.containsKey("$prefix.$it.$required") }
    }
}
