/*
 * Holds one immutable snapshot of the player's feature settings, covering AI provider connections
 * and roles, recommendation scheduling and limits, floating lyrics, translation, speech,
 * screenshot recognition and Bilibili options.
 */
package com.velvonor.player.model

/**
 * Every property has a default, so a bare constructor call yields a complete set, and changes go
 * through copy(). The default connection list has three entries: one from AiConnection's own
 * defaults, plus DeepSeek and Doubao. Units sit in the names, for example 24 hours between
 * recommendations, 3600 speech seconds (one hour) a month and 512 MB of temporary storage.
 */
data class MusicFeatureSettings(
    val connections: List<AiConnection> = listOf(
        AiConnection(),
        AiConnection(AiProvider.DeepSeek),
        AiConnection(AiProvider.Doubao)
    ),
    val assistantProvider: AiProvider = AiProvider.Qwen,
    val visionProvider: AiProvider = AiProvider.Qwen,
    val recommendationsEnabled: Boolean = false,
    val backgroundRecommendations: Boolean = false,
    val intervalHours: Int = 24,
    val recommendationCount: Int = 5,
    val monthlyTokenLimit: Long = 1_000_000,
    val floatingLyrics: Boolean = false,
    val floatingLyricsLocked: Boolean = false,
    val floatingLyricsSize: Int = 24,
    val translationLanguage: String = "中文",
    val lyricDisplay: LyricDisplay = LyricDisplay.Bilingual,
    /** B 站 Cookie。 */
    val bilibiliCookie: String = "",
    val speechApiKey: String = "",
    val speechUrl: String = "wss://dashscope.aliyuncs.com/api-ws/v1/inference",
    val monthlySpeechSeconds: Int = 3600,
    val screenshotRecognition: ScreenshotRecognition = ScreenshotRecognition.LocalOcr,
    val recommendationMode: RecommendationMode = RecommendationMode.Source,
    val recommendationCooldownDays: Int = 7,
    val temporaryStorageMb: Int = 512,
    val preserveOriginalAudio: Boolean = true,
    val bilibiliFallback: Boolean = true,
    val preferredBilibiliUids: String = "",
    val recommendationsUnmeteredOnly: Boolean = false,
    val assistantWebSearchEnabled: Boolean = true
)
