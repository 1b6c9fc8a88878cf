/*
 * Tests an AI connection built from the current Compose state values, and stores the returned text
 * in controller.message.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AiProvider

private class TestAiConnection(
    private val controller: MusicFeatureController,
    private val selected: AiProvider,
    private val url: MutableState<String>,
    private val model: MutableState<String>,
    private val key: MutableState<String>,
    private val vision: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // A null assistant makes message an empty string.
        controller.message = controller.assistant?.testConnection(aiConnection()).orEmpty()
    }

    /**
     * Trims url, model and key, so "  abc " becomes "abc". The vision flag passes unchanged.
     */
    private fun aiConnection(): AiConnection {
        return AiConnection(
            selected,
            url.value.trim(),
            model.value.trim(),
            key.value.trim(),
            vision.value,
        )
    }
}
