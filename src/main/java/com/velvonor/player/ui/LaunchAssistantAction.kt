/*
 * Adapts an assistant action to a plain () -> Unit callback, such as a click handler, that cannot
 * suspend.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.AssistantAction
import com.velvonor.player.platform.MusicAssistantServices

internal class LaunchAssistantAction(
    private val feature: MusicFeatureController,
    private val action: AssistantAction,
    private val assistant: MusicAssistantServices,
) : () -> Unit {
    override operator fun invoke() {
        // feature.launch runs the suspending RunAssistantAction.
        feature.launch {
            RunAssistantAction(feature, action, assistant).invoke()
        }
    }
}
