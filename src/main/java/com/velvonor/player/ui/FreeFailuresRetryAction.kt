/*
 * Builds a click callback that retries a batch of failed tasks, then refreshes the feature.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.MusicTaskEntry
import com.velvonor.player.platform.MusicAssistantServices

fun freeFailuresRetryAction(
    feature: MusicFeatureController,
    assistant: MusicAssistantServices,
    freeFailures: List<MusicTaskEntry>,
): () -> Unit {
    return {
        feature.launch {
            // All given tasks are retried in one call by their ids, and both reloads run only
            // after it returns.
            assistant.retryFailedTasks(freeFailures.map { it.id })
            feature.onReload()
            feature.reloadGeneratedLyrics()
        }
    }
}
