package com.velvonor.player.model

/** One chat turn; role is "user", "assistant" or "system". */
data class AssistantMessage(
    val role: String,
    val content: String,
)
