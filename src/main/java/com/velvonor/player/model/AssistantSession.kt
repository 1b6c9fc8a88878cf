/*
 * Immutable record of one assistant conversation: id, title, timestamps defaulting to zero, and
 * its message list.
 */
package com.velvonor.player.model

data class AssistantSession(
    val id: String,
    val title: String,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val messages: List<AssistantMessage> = emptyList()
)
