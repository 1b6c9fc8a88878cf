/*
 * Starts a new assistant session when the floating action button is used.
 */
package com.velvonor.player.ui

import com.velvonor.player.platform.MusicAssistantServices

private suspend fun createSessionFabAction(assistant: MusicAssistantServices) {
    assistant.createSession()
}
