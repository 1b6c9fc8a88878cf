/*
 * Suspending helper that saves a DeepSeek configuration through the platform services and returns
 * whatever that call returns.
 */
package com.velvonor.player

import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.platform.PlatformServices

internal suspend fun saveConfig(
    services: PlatformServices,
    config: DeepSeekConfig,
) = services.saveDeepSeekConfig(config)
