/*
 * Deletes the given session through the assistant services, passing only the session's id.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.AssistantSession
import com.velvonor.player.platform.MusicAssistantServices

internal suspend fun deleteSessionAction(
    assistant: MusicAssistantServices,
    session: AssistantSession,
) {
    assistant.deleteSession(session.id)
}
