/*
 * Forwards discarding the screenshot import to the assistant services.
 */
package com.velvonor.player.ui

import com.velvonor.player.platform.MusicAssistantServices

suspend fun discardImport(
    assistant: MusicAssistantServices,
) {
    assistant.discardScreenshotImport()
}
