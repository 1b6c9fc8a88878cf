/*
 * Retries one task by id, then reloads generated lyrics; unlike the action callbacks, it skips
 * onReload and must be called from a coroutine.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.MusicTaskEntry
import com.velvonor.player.platform.MusicAssistantServices

/** 重试一项任务，然后重载生成的歌词。 */
suspend fun retryTaskAndReloadLyrics(
    services: MusicAssistantServices,
    task: MusicTaskEntry,
    feature: MusicFeatureController,
) {
    services.retryTask(task.id)
    feature.reloadGeneratedLyrics()
}
