/*
 * Keeps a journal of music operations as the "tasks" array inside the root JSON held by
 * MusicJsonStore. begin appends a Running record with its rebuild parameters and parent link, then
 * trims the array. update patches one record's progress, outcome and message, and interrupted
 * turns every leftover Running record into Interrupted. All writes mutate the root inside
 * store.update, while record and entries read through store.read. entries converts the stored
 * records into MusicTaskEntry values for the list shown in the interface.
 */
package com.velvonor.player.features

import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.MusicTaskEntry
import com.velvonor.player.model.MusicTaskOutcome
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** 把每次音乐操作的结果以及重建所需的参数写入根 JSON。 */
internal class MusicTaskJournal(private val store: MusicJsonStore) {
    /** 记录任务并立即写入存储，保留父任务链及最近的其它任务，返回新任务的 UUID。 */
    fun begin(
        title: String,
        kind: String = "",
        trackId: String = "",
        payload: JSONObject = JSONObject(),
        parentId: String = "",
    ): String {
        val id = UUID.randomUUID().toString()
        store.update { root ->
            val output = root.optJSONArray("tasks") ?: JSONArray()
            val current = (0 until output.length()).map(output::getJSONObject)
            val related = linkedSetOf<String>()
            var parent = parentId
            // Walks up the parent chain. add returns false on an id already seen, so a cycle ends
            // the loop, and a parent missing from the array yields "", which also ends it.
            // Example: parentId "c", c.parentId "b", b.parentId "" gives related {c, b}.
            while (parent.isNotBlank() && related.add(parent)) {
                parent = current.firstOrNull { it.optString("id") == parent }?.optString("parentId").orEmpty()
            }
            val relatedTasks = current.filter { it.optString("id") in related }
            // Ancestors are kept in full. Unrelated records fill the rest up to 99 kept, so the
            // array holds at most 100 once the new one is added, unless the ancestors alone exceed
            // 99. With 120 unrelated records and 2 ancestors, the last 97 unrelated records
            // survive; with 100 or more ancestors, none do.
            val kept = relatedTasks +
                current.filterNot { it.optString("id") in related }.takeLast((99 - relatedTasks.size).coerceAtLeast(0))
            root.put(
                "tasks",
                JSONArray(
                    (kept.sortedBy { it.optLong("createdAt") } + JSONObject()
                        .put("id", id).put("title", title).put("kind", kind).put("trackId", trackId).put("payload", payload).put("parentId", parentId)
                        .put("outcome", "Running")
                        .put("createdAt", System.currentTimeMillis()))
                )
            )
        }
        return id
    }
    /** 更新同一任务记录的进度、结果与消息。 */
    fun update(id: String, progress: ImportProgress? = null, outcome: MusicTaskOutcome? = null, message: String? = null) {
        store.update { root ->
            val output = root.optJSONArray("tasks") ?: return@update
            // A missing array or an unknown id leaves the root untouched.
            val item = (0 until output.length()).map(output::getJSONObject).firstOrNull { it.optString("id") == id } ?: return@update
            progress?.let {
                // A null fraction passed to org.json put removes the key, and entries then reads
                // it back as null.
                item.put("stage", it.stage).put("fileName", it.fileName).put("completed", it.completed)
                    .put("total", it.total).put("fraction", it.fraction).put("detail", it.detail)
            }
            outcome?.let { item.put("outcome", it.name) }
            // Messages are capped at 1500 characters.
            message?.let { item.put("message", it.take(1500)) }
        }
    }
    /** 将仍处于运行状态的任务标记为中断。 */
    fun interrupted() {
        store.update { root ->
            val output = root.optJSONArray("tasks") ?: return@update
            (0 until output.length()).map(output::getJSONObject).filter { it.optString("outcome") == "Running" }
                .forEach { it.put("outcome", "Interrupted").put("message", "应用退出前此步骤未完成；已入库音频保留。") }
        }
    }
    /** 按标识读取持久化的任务记录。 */
    fun record(id: String): JSONObject? {
        val root = store.read()
        val output = root.optJSONArray("tasks") ?: return null
        // Returns the matching object from the freshly read root, or null when there is no array
        // or no matching id.
        return (0 until output.length()).map(output::getJSONObject).firstOrNull { it.optString("id") == id }
    }
    /** 将持久化条目映射为界面清单，跳过无法解析的记录以免整个列表不可用。 */
    fun entries(): List<MusicTaskEntry> {
        val root = store.read()
        val output = root.optJSONArray("tasks") ?: return emptyList()
        return buildList {
            for (index in 0 until output.length()) {
                // getJSONObject and getString throw on a non-object entry or a missing id or
                // title. runCatching drops only that entry.
                runCatching {
                val item = output.getJSONObject(index)
                    add(
                    MusicTaskEntry(
                        id = item.getString("id"),
                        title = item.getString("title"),
                        kind = item.optString("kind"),
                        trackId = item.optString("trackId"),
                        outcome = MusicTaskOutcome.entries.firstOrNull { it.name == item.optString("outcome") }
                            ?: MusicTaskOutcome.Interrupted,
                        progress = ImportProgress(
                            stage = item.optString("stage", item.getString("title")),
                            fileName = item.optString("fileName"),
                            completed = item.optInt("completed"),
                            total = item.optInt("total"),
                            fraction = if (item.has("fraction") && !item.isNull("fraction")) item.optDouble("fraction").toFloat() else null,
                            detail = item.optString("detail"),
                        ),
                        message = item.optString("message"),
                        createdAt = item.optLong("createdAt"),
                        retryable = item.optString("kind") in setOf("video", "cover", "lyrics", "syncLyrics", "source", "song"),
                        parentId = item.optString("parentId"),
                    )
                    )
                }
            }
        }
    }
}
