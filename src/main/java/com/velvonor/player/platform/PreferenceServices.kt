/*
 * Declares suspending load and save operations for the lyrics folder, theme, tutorial progress and
 * DeepSeek settings, plus a test run of a DeepSeek config. Tutorial progress defaults to a fresh
 * TutorialProgress, and saving it does nothing unless overridden.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.DeepSeekTestResult
import com.velvonor.player.model.ThemeMode
import com.velvonor.player.tutorial.TutorialProgress

interface PreferenceServices {
    suspend fun loadCustomLyricsFolder(): String
    suspend fun saveCustomLyricsFolder(folder: String)

    suspend fun loadThemeMode(): ThemeMode
    suspend fun saveThemeMode(mode: ThemeMode)

    suspend fun loadTutorialProgress(): TutorialProgress = TutorialProgress()

    suspend fun saveTutorialProgress(progress: TutorialProgress) {}

    suspend fun loadDeepSeekConfig(): DeepSeekConfig
    suspend fun saveDeepSeekConfig(config: DeepSeekConfig)
    suspend fun testDeepSeek(config: DeepSeekConfig): DeepSeekTestResult
}
