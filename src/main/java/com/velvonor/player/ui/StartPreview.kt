package com.velvonor.player.ui

internal class StartPreview(
    private val controller: MusicFeatureController,
) {
    // Yields null when no assistant is available.
    suspend fun run(): Unit? {
        // Reads assistant once, so the check and the call use one instance.
        val assistant = controller.assistant ?: return null
        assistant.clearSourcePreview()
        // A non-null result tells callers the preview was cleared.
        return Unit
    }
}
