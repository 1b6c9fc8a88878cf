/*
 * Suspends while the assistant services create a session, and returns nothing to the caller.
 */
package com.velvonor.player.ui

import com.velvonor.player.platform.MusicAssistantServices

private class CreateAssistantSession(
    private val assistant: MusicAssistantServices,
) {
    suspend operator fun invoke() {
        assistant.createSession()
    }
}
