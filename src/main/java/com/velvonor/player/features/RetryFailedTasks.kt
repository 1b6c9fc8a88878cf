/*
 * Retries a batch of journaled tasks. Every task is first loaded and checked, so one invalid task
 * rejects the whole batch before anything runs. A task is then retried only if no ancestor in its
 * parent chain is also in the batch. Retry errors are collected instead of stopping the loop, and
 * they are reported together at the end.
 */
package com.velvonor.player.features

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun retryFailedTasks(
    taskIds: List<String>,
    assistant: JvmMusicAssistant
) {
    // The size is checked before duplicates are removed, so a list of 100 copies of one id passes.
    require(taskIds.size in 1..100) { "一次可重试 1–100 个步骤" }
    val failures = mutableListOf<String>()
    // Any id missing from the journal aborts the call before any retry starts.
    val pending = taskIds.distinct().map { id ->
        checkNotNull(assistant.journal.record(id)) { "任务记录已过期" }
    }
    pending.forEach { task ->
        require(
            task.optString("kind") != "syncLyrics" &&
                task.optString("outcome") in setOf("Failed", "Cancelled", "Interrupted")
        ) { "仅可批量重试未完成的免费媒体步骤；收费歌词需单独确认" }
    }
    val selected = pending.map { it.getString("id") }.toSet()
    pending.forEach { task ->
        require(task.optString("kind") != "syncLyrics") { "收费歌词请单独确认后重试" }
        // A task whose ancestor is also selected is retried through that ancestor;
        // the visited set stops the walk on a cycle in the parent chain.
        var parentId: String = task.optString("parentId")
        val visited = LinkedHashSet<String>()
        var hasSelectedAncestor = false
        while (parentId.isNotBlank() && visited.add(parentId)) {
            if (parentId in selected) {
                hasSelectedAncestor = true
                break
            }
            // A parent missing from the journal yields a blank id, which ends the walk.
            parentId = assistant.journal.record(parentId)?.optString("parentId") ?: ""
        }
        if (!hasSelectedAncestor) {
            currentCoroutineContext().ensureActive()
            try {
                assistant.retryRecordedTask(task.getString("id"))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failures += error.message.orEmpty()
            }
        }
    }
    // The joined messages are cut to 1,200 characters.
    check(failures.isEmpty()) {
        "部分步骤仍未完成：${failures.joinToString("；").take(1_200)}"
    }
}
