/*
 * Asks the appearance controller for a lyrics folder, stores it in state, passes it to the save
 * callback and posts a result message.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState

import com.velvonor.player.design.AppearanceController
import java.util.concurrent.CancellationException

internal suspend fun chooseLyricsFolder(
    appearance: AppearanceController,
    onSaveCustomLyricsFolder: (String) -> Unit,
    lyricsFolder: MutableState<String>,
    folderSavedMessage: MutableState<String>,
) {
    val selected = try {
        appearance.chooseLyricsFolder()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        folderSavedMessage.value = "无法选择歌词目录"
        return
    }
    try {
        // A null result leaves all state untouched.
        if (selected != null) {
            lyricsFolder.value = selected
            onSaveCustomLyricsFolder(selected)
            folderSavedMessage.value = "歌词目录已保存"
        }
    } catch (_: Exception) {
        folderSavedMessage.value = "无法选择歌词目录"
    }
}
