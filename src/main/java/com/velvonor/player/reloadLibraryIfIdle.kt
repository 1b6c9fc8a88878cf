/*
 * Reloads the library only when no feature task is running and no initial load is in progress;
 * other failures become a message.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState

import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.ui.MusicFeatureController

import java.util.concurrent.CancellationException

suspend fun reloadLibraryIfIdle(
    featureTaskState: MusicAssistantState?,
    features: MusicFeatureController,
    initialLoadInProgress: MutableState<Boolean>,
) {
    if (featureTaskState?.task?.running == true || initialLoadInProgress.value) return
    try {
        features.onReload()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of being swallowed by the
        // Exception catch below.
        throw e
    } catch (e: Exception) {
        features.message = "曲库刷新失败：${e.message}"
    }
}
