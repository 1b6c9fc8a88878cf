package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.MusicTaskEntry
import com.velvonor.player.platform.MusicAssistantServices

internal class RetryAction(
    private val entry: MusicTaskEntry,
    private val controller: MusicFeatureController,
    private val paidRetry: MutableState<MusicTaskEntry?>,
    private val services: MusicAssistantServices,
) : () -> Unit {
    override fun invoke() {
        // Must match the "syncLyrics" check in RetryStepLabel so the billing label fits the
        // action.
        if (entry.kind == "syncLyrics") {
            // Regenerating lyrics may be billed, so it goes through the paid-retry state instead of a direct retry.
            paidRetry.value = entry
        } else {
            controller.launch {
                // Reloads run only after retryTask returns; if it throws, neither reload happens.
                services.retryTask(entry.id)
                controller.onReload()
                controller.reloadGeneratedLyrics()
            }
        }
    }
}
