/*
 * Suspending helper that runs the platform's DeepSeek test on the given configuration and returns
 * the resulting DeepSeekTestResult unchanged.
 */
package com.velvonor.player

import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.DeepSeekTestResult
import com.velvonor.player.platform.PlatformServices

internal suspend fun testConfig(
    services: PlatformServices,
    config: DeepSeekConfig,
): DeepSeekTestResult = services.testDeepSeek(config)
