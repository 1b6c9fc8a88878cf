/*
 * Shows a one-line status saying when automatic recommendations will next be checked. A coroutine
 * refreshes the clock and the network check every 30 seconds, and listening statistics decide
 * whether the current batch still has unheard tracks. An ordered set of conditions then picks the
 * message, and a suffix depends on whether background recommendations are enabled.
 */
package com.velvonor.player.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.delay

// Automatic recommendations wait for a matching connection and until every track of the current batch has been listened to.
@Composable
fun RecommendationScheduleStatus(controller: MusicFeatureController) {
    // With no assistant, nothing is rendered.
    val state = controller.assistant?.state?.collectAsState()?.value ?: return
    val currentTime = remember { mutableStateOf(controller.services.currentTimeMillis()) }
    val networkAllowed = remember { mutableStateOf<Boolean?>(null) }
    val unmeteredOnly = controller.settings.recommendationsUnmeteredOnly
    // Keyed on the unmetered setting, so changing it restarts the polling loop at once.
    LaunchedEffect(unmeteredOnly) {
        while (true) {
            currentTime.value = controller.services.currentTimeMillis()
            networkAllowed.value = controller.services.automaticRecommendationAllowed(
                controller.settings.recommendationsUnmeteredOnly
            )
            delay(30_000)
        }
    }
    // For example, 24 hours gives a due time 86,400,000 ms after createdAt.
    val dueTime = state.recommendations.createdAt + controller.settings.intervalHours * 60L * 60L * 1000L
    val statistics = rememberListeningStats(controller.services)
    val hasUnlistenedBatch = remember(
        state.recommendations.trackIds,
        currentTime.value,
        statistics
    ) {
        // The failed check turns unloaded or failed statistics into a Failure result, which is
        // shown as the unavailable-history message.
        runCatching {
            check(statistics.loaded && statistics.error == null)
            state.recommendations.trackIds.any { trackId ->
                val listening = statistics.stats.tracks[trackId]
                // A track counts as unheard if it has no record, or has both zero seconds and zero
                // plays.
                listening == null ||
                    (listening.totalSeconds <= 0L && listening.playCount <= 0)
            }
        }
    }
    // The first matching branch wins, so loading, statistics errors and network blocks take
    // priority over the due time.
    val text = when {
        !statistics.loaded && statistics.error == null -> "正在读取听歌记录"
        hasUnlistenedBatch.isFailure -> "听歌记录暂不可用，暂时保留本批推荐"
        networkAllowed.value == false -> "等待符合设置的网络"
        state.task.running -> "音乐任务处理中，完成后再检查"
        state.recommendations.createdAt > 0L &&
            state.recommendations.trackIds.isNotEmpty() &&
            hasUnlistenedBatch.getOrDefault(true) -> "本批推荐尚有歌曲未听过，保留不换"
        state.recommendations.createdAt != 0L && currentTime.value < dueTime ->
            "预计下次到期：" + controller.services.formatDateTime(dueTime)
        else -> "已到期，条件满足时检查"
    }
    Text(
        text + if (controller.settings.backgroundRecommendations) {
            "；后台受系统调度影响，可能延迟。"
        } else {
            "；下次打开应用时检查。"
        },
        style = MaterialTheme.typography.bodySmall
    )
}
