/*
 * Switches the assistant to the given session, passing only the session's id to the services.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.AssistantSession
import com.velvonor.player.platform.MusicAssistantServices

internal suspend fun switchSessionAction(
    assistant: MusicAssistantServices,
    session: AssistantSession,
) {
    assistant.switchSession(session.id)
}
