/*
 * Turns tutorial progress into a JSON string and rebuilds it so that saved data can only describe
 * chapters and steps the catalog defines. Decoding walks the catalog's chapters rather than the
 * saved keys, drops unknown step ids and clamps indexes. Blank, oversized or unparsable input
 * gives a default TutorialProgress.
 */
package com.velvonor.player.features

import com.velvonor.player.tutorial.ChapterProgress
import com.velvonor.player.tutorial.TutorialCatalog
import com.velvonor.player.tutorial.TutorialProgress
import org.json.JSONArray
import org.json.JSONObject

internal object TutorialProgressCodec {
    const val KEY = "tutorial.progress.v1"

    fun encode(progress: TutorialProgress): String = JSONObject().apply {
        put("welcomeDismissed", progress.welcomeDismissed)
        put("quickPage", progress.quickPage)
        put("quickCompleted", progress.quickCompleted)
        put("chapters", JSONObject().apply {
            progress.chapters.forEach { (chapterId, chapter) ->
                put(chapterId, JSONObject().apply {
                    put("nextStep", chapter.nextStep)
                    // Sorting keeps the output the same for equal sets whatever their iteration
                    // order.
                    put("completed", JSONArray(chapter.completed.sorted()))
                    put("skipped", JSONArray(chapter.skipped.sorted()))
                })
            }
        })
    }.toString()

    fun decode(raw: String?): TutorialProgress {
        // Input longer than 65,536 characters is rejected before any parsing.
        if (raw.isNullOrBlank() || raw.length > 64 * 1024) return TutorialProgress()
        return runCatching {
            val root = JSONObject(raw)
            val saved = root.optJSONObject("chapters")
            // A saved quickPage of 9 with five quick pages becomes 4. If the quick list is empty,
            // coerceIn throws, and runCatching turns that into the default.
            TutorialProgress(
                welcomeDismissed = root.optBoolean("welcomeDismissed"),
                quickPage = root.optInt("quickPage").coerceIn(TutorialCatalog.quick.indices),
                quickCompleted = root.optBoolean("quickCompleted"),
                chapters = TutorialCatalog.chapters.mapNotNull { chapter ->
                    val item = saved?.optJSONObject(chapter.id) ?: return@mapNotNull null
                    val knownSteps = chapter.steps.map { it.id }.toSet()
                    // A missing array gives an empty set, and entries that are not known step ids
                    // are dropped. LinkedHashSet keeps the saved order.
                    fun ids(name: String) = item.optJSONArray(name)?.let { values ->
                        (0 until values.length()).map(values::optString).filterTo(LinkedHashSet(), knownSteps::contains)
                    }.orEmpty()
                    val completed = ids("completed")
                    // nextStep may equal steps.size, for example 3 in a three-step chapter, which
                    // points one past the last step. A step listed as both completed and skipped
                    // counts only as completed.
                    chapter.id to ChapterProgress(
                        nextStep = item.optInt("nextStep").coerceIn(0, chapter.steps.size),
                        completed = completed,
                        skipped = ids("skipped") - completed
                    )
                }.toMap()
            )
        }.getOrDefault(TutorialProgress())
    }
}
