/*
 * Restores saved tutorial progress into the controller. A failure to load or restore it becomes
 * the import message.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.ui.TutorialController
import java.util.concurrent.CancellationException

internal suspend fun restoreTutorialProgress(
    tutorial: TutorialController,
    services: PlatformServices,
    importMessage: MutableState<String?>,
) {
    try {
        tutorial.restore(services.loadTutorialProgress())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        importMessage.value = "教程进度读取失败：${error.message.orEmpty()}"
    }
}
