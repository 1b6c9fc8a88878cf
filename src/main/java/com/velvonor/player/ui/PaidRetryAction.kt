/*
 * Builds a retry callback that holds back syncLyrics tasks for confirmation and retries any other
 * kind right away.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.MusicTaskEntry
import com.velvonor.player.platform.MusicAssistantServices

/** syncLyrics 可能计费 —— 先记下待确认；其余任务直接重试并重载。 */
fun paidRetryAction(
    task: MusicTaskEntry,
    feature: MusicFeatureController,
    paidRetry: MutableState<MusicTaskEntry?>,
    assistant: MusicAssistantServices,
): () -> Unit {
    return {
        if (task.kind == "syncLyrics") {
            // Nothing is retried here; the task is only stored in paidRetry.
            paidRetry.value = task
        } else {
            feature.launch {
                // The reloads follow the retry in order, so they run after it completes.
                assistant.retryTask(task.id)
                feature.onReload()
                feature.reloadGeneratedLyrics()
            }
        }
    }
}
