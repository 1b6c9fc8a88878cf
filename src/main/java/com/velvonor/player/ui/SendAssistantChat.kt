/*
 * Sends chat text and image attachments to the assistant, then reloads the feature controller.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.AiImage
import com.velvonor.player.platform.MusicAssistantServices
import com.velvonor.player.tutorial.TutorialCompletion

internal class SendAssistantChat(
    private val assistant: MusicAssistantServices,
    private val text: String,
    private val attachments: List<AiImage>,
    private val feature: MusicFeatureController,
    private val tutorial: TutorialController?,
) {
    suspend operator fun invoke() {
        assistant.chat(text, attachments)
        feature.onReload()
        // This step is skipped when tutorial is null. It runs only after chat and reload both
        // return without throwing.
        tutorial?.event(TutorialCompletion.ChatSent)
    }
}
