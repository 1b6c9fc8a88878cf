/*
 * Holds the music assistant's whole state as one immutable value: chat messages, task progress,
 * usage, recommendations, sessions, sources, media origins, feedback, BPMs and pending drafts or
 * deletions. Changes are made by copying it with new field values.
 */
package com.velvonor.player.model

/**
 * Every field has a default, so MusicAssistantState() is an empty state with blank
 * currentSessionId and assistantTaskId and null screenshotDraft and pendingAudioDeletion.
 */
data class MusicAssistantState(
    val messages: List<AssistantMessage> = emptyList(),
    val task: MusicTaskStatus = MusicTaskStatus(),
    val usage: AssistantUsage = AssistantUsage(),
    val recommendations: RecommendationBatch = RecommendationBatch(),
    val tasks: List<MusicTaskEntry> = emptyList(),
    val speechSeconds: Int = 0,
    val sessions: List<AssistantSession> = emptyList(),
    val currentSessionId: String = "",
    val sources: List<MusicSourceInfo> = emptyList(),
    val origins: Map<String, MediaOrigin> = emptyMap(),
    val actions: List<AssistantAction> = emptyList(),
    val recommendationFeedback: Map<String, RecommendationFeedback> = emptyMap(),
    val audioBpms: Map<String, Int> = emptyMap(),
    val screenshotDraft: ScreenshotImportDraft? = null,
    val pendingAudioDeletion: AudioDeletionRequest? = null,
    val recommendationHistory: List<RecommendationHistoryItem> = emptyList(),
    val releasedDownloadIds: Set<String> = emptySet(),
    val assistantTaskId: String = ""
)
