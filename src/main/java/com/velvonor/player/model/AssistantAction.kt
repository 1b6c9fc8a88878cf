package com.velvonor.player.model

/** A button the assistant offers under its reply: kind says what it does, target what to. */
data class AssistantAction(
    val id: String,
    val kind: String,
    val target: String,
    val label: String,
)
