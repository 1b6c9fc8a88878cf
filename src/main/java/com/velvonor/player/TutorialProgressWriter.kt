/*
 * Saves tutorial progress by handing it unchanged to the platform services.
 */
package com.velvonor.player

import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.tutorial.TutorialProgress

internal suspend fun persistTutorialProgress(
    services: PlatformServices,
    progress: TutorialProgress,
) = services.saveTutorialProgress(progress)
