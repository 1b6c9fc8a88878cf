/*
 * Copies every existing target into a temporary directory beside the first target, then runs the
 * action. If the action throws, restore writes each copy back and deletes targets that did not
 * exist before. The backup is removed after success or a complete restore. If any restore step
 * fails, the backup is kept with recovery-paths.txt, and the failures are attached to the action's
 * error as suppressed exceptions.
 */
package com.velvonor.player.io

import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator

/** Replaces multiple files as a recoverable group, restoring the originals if the action fails. */
object FileRollback {
    fun <T> run(targets: List<Path>, action: () -> T): T {
        // Duplicates are dropped after normalizing, so a file listed twice through different
        // relative paths gets one backup and one restore.
        val normalized = targets.map { it.toAbsolutePath().normalize() }.distinct()
        if (normalized.isEmpty()) return action()
        normalized.forEach {
            // Missing targets are allowed and are deleted on rollback; directories and symbolic
            // links are rejected before anything is copied.
            require(!Files.exists(it, LinkOption.NOFOLLOW_LINKS) ||
                Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS)) { "无法替换非普通文件：${it.fileName}" }
        }
        val parent = normalized.first().parent.also(Files::createDirectories)
        val backup = Files.createTempDirectory(parent, ".rollback-")
        val saved = LinkedHashMap<Path, Path?>()
        try {
            normalized.forEachIndexed { index, path ->
                saved[path] = if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                    // Copies are named by list position, so two targets that share a file name
                    // never collide in the backup.
                    val copy = backup.resolve(index.toString())
                    Files.copy(path, copy)
                    copy
                } else null
            }
        } catch (error: Throwable) {
            // A failed backup stops before the action runs, so no target has been changed.
            runCatching { deleteTree(backup) }
            throw error
        }
        val result = try {
            action()
        } catch (error: Throwable) {
            val failures = restore(saved)
            if (failures.isEmpty()) runCatching { deleteTree(backup) }
            else {
                failures.forEach(error::addSuppressed)
                runCatching { writeRecovery(saved, backup) }.exceptionOrNull()?.let(error::addSuppressed)
                error.addSuppressed(IllegalStateException("部分文件恢复失败，原文件副本保留在 $backup"))
            }
            throw error
        }
        runCatching { deleteTree(backup) }
        return result
    }

    private fun restore(map: Map<Path, Path?>): List<Throwable> {
        val failures = mutableListOf<Throwable>()
        // Undoes targets in reverse order of saving, and collects each failure so the remaining
        // targets are still tried.
        map.entries.reversed().forEach { (target, copy) ->
            runCatching {
                if (copy == null) Files.deleteIfExists(target)
                else {
                    // The copy lands in the target's own directory first, so the final move can
                    // replace the target atomically where that is supported.
                    val temp = Files.createTempFile(target.parent, ".restore-", ".tmp")
                    try {
                        Files.copy(copy, temp, StandardCopyOption.REPLACE_EXISTING)
                        try {
                            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING,
                                StandardCopyOption.ATOMIC_MOVE)
                        } catch (_: AtomicMoveNotSupportedException) {
                            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
                        }
                    } finally { Files.deleteIfExists(temp) }
                }
            }.onFailure(failures::add)
        }
        return failures
    }

    private fun writeRecovery(map: Map<Path, Path?>, backup: Path) =
        Files.newBufferedWriter(backup.resolve("recovery-paths.txt"), StandardCharsets.UTF_8).use {
            it.write(map.entries.joinToString("\n") { (target, copy) -> "${copy?.fileName ?: "absent"}=$target" })
        }

    private fun deleteTree(directory: Path) = Files.walk(directory).use { stream ->
        stream.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
    }
}
