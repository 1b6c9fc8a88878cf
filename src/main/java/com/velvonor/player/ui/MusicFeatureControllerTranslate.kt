/*
 * Runs one lyric translation and stores its outcome on the controller only while the request is
 * still current. The call waits for queued settings writes, runs beforeTask, then asks the
 * assistant to translate. A generation counter and translationMatches stop an outdated request
 * from writing its result or error.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.LyricDisplay
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.Track

import java.util.concurrent.CancellationException

import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

internal suspend fun translateLyrics(
    controller: MusicFeatureController,
    target: String,
    track: Track,
    current: Lyrics,
    force: Boolean,
    generation: Long,
) {
    try {
        // A blank target throws here, and the Exception handler below turns it into a shown
        // translation error.
        require(!target.isBlank()) { "请先在「语言与显示」中填写翻译目标语言" }
        // Empty task on the settings queue: lets queued settings writes finish first.
        controller.settingsWriter.run { }
        controller.beforeTask()
        val assistant = controller.assistant ?: error("歌词翻译服务尚未准备好，请重新打开应用后重试")
        val translated = assistant.translate(track, current, target, force)
        coroutineContext.ensureActive()
        // If a newer request has raised translationGeneration from 3 to 4, a call with generation
        // 3 stores nothing.
        if (generation == controller.translationGeneration && controller.translationMatches(current, target)) {
            controller.translated = translated
            if (controller.settings.lyricDisplay == LyricDisplay.Original) {
                // Only the Original display mode is switched to Bilingual; any other mode the user
                // chose is kept.
                controller.save(controller.settings.copy(lyricDisplay = LyricDisplay.Bilingual))
            }
        }
    } catch (error: CancellationException) {
        if (generation == controller.translationGeneration && controller.translationMatches(current, target)) {
            controller.translationError = "翻译已取消，可重试"
        }
        // Rethrown so the coroutine still ends as cancelled.
        throw error
    } catch (error: Exception) {
        if (generation == controller.translationGeneration && controller.translationMatches(current, target)) {
            controller.translationError = "歌词翻译失败：${error.message?.takeIf(String::isNotBlank) ?: "请检查模型配置或网络后重试"}"
        }
    } finally {
        if (generation == controller.translationGeneration) {
            controller.translating = false
            controller.translationJob = null
        }
    }
}
