package com.velvonor.player.model

data class MusicTaskGroup(
    val root: MusicTaskEntry,
    val steps: List<MusicTaskEntry>
) {
    /**
     * Only retryable steps that failed, were interrupted or were cancelled count; other kinds
     * always count once they qualify.
     */
    val failures: List<MusicTaskEntry> get() = steps.filter { step ->
        if (!step.retryable || step.outcome !in setOf(
                MusicTaskOutcome.Failed,
                MusicTaskOutcome.Interrupted,
                MusicTaskOutcome.Cancelled)) return@filter false
        // 源/视频步骤：若上游歌曲已成功，或另一个同名源/视频步骤已成功，则不计为失败。
        if (step.kind !in setOf("source", "video")) return@filter true
        val nodes = (steps + root).associateBy { it.id }
        var successfulSongAncestor = false
        var current = nodes[step.parentId]
        // Visited ids stop the ancestor walk if parentIds form a cycle.
        val depth = mutableSetOf<String>()
        while (current != null && depth.add(current.id)) {
            successfulSongAncestor = current.kind == "song" &&
                current.outcome == MusicTaskOutcome.Completed
            if (successfulSongAncestor) break
            current = nodes[current.parentId]
        }
        if (successfulSongAncestor) return@filter false
        val laterSuccess = steps.any { it.id != step.id && it.kind in setOf("source", "video") &&
            it.title == step.title && it.outcome == MusicTaskOutcome.Completed }
        !laterSuccess
    }
}

/**
 * Groups journal entries under their top-level task: an entry whose parentId names no listed entry
 * is a root, and every entry below it (through parentId, at any depth) is one of its steps. Roots
 * come newest first; steps keep the journal's order.
 */
fun groupMusicTasks(tasks: List<MusicTaskEntry>): List<MusicTaskGroup> {
    val byId = tasks.associateBy { it.id }
    // The walked path stops the walk on a parentId cycle; the cycle member with the smallest id counts as root.
    fun rootOf(entry: MusicTaskEntry): MusicTaskEntry {
        var current = entry
        val path = mutableListOf(current)
        while (true) {
            val parent = byId[current.parentId] ?: return current
            val cycleStart = path.indexOfFirst { it.id == parent.id }
            if (cycleStart >= 0) return path.subList(cycleStart, path.size).minBy { it.id }
            current = parent
            path.add(current)
        }
    }
    val steps = tasks.groupBy { rootOf(it).id }
    return tasks.filter { rootOf(it).id == it.id }
        .sortedByDescending { it.createdAt }
        .map { root -> MusicTaskGroup(root, steps[root.id].orEmpty().filter { it.id != root.id }) }
}
