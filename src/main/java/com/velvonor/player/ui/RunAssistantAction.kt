/*
 * Applies an assistant action through the feature controller, then acknowledges its id to the
 * assistant. If onAction throws, the acknowledgement is skipped.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.AssistantAction
import com.velvonor.player.platform.MusicAssistantServices

internal class RunAssistantAction(
    private val feature: MusicFeatureController,
    private val action: AssistantAction,
    private val assistant: MusicAssistantServices,
) {
    suspend operator fun invoke() {
        feature.onAction(action)
        assistant.acknowledgeAction(action.id)
    }
}
