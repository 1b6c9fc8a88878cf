/*
 * Starts a new assistant session when the header action is used.
 */
package com.velvonor.player.ui

import com.velvonor.player.platform.MusicAssistantServices

internal suspend fun createSessionHeaderAction(assistant: MusicAssistantServices) {
    assistant.createSession()
}
