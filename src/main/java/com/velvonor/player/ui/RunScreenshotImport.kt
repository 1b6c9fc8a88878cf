/*
 * Confirms the chosen playlists of a screenshot import draft, then reloads the feature.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.ScreenshotImportDraft
import com.velvonor.player.model.ScreenshotPlaylistDraft
import com.velvonor.player.platform.MusicAssistantServices
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun runScreenshotImport(
    assistant: MusicAssistantServices,
    draft: ScreenshotImportDraft,
    chosen: List<ScreenshotPlaylistDraft>,
    feature: MusicFeatureController,
) {
    try {
        assistant.confirmScreenshotImport(draft.id, chosen)
    } finally {
        // NonCancellable lets the reload finish even when confirmation failed or the coroutine was
        // cancelled.
        withContext(NonCancellable) {
            feature.onReload()
        }
    }
}
