/*
 * Token counts for assistant use, each defaulting to zero when not supplied.
 */
package com.velvonor.player.model

data class AssistantUsage(
    val inputTokens: Long = 0,
    val cachedTokens: Long = 0,
    val outputTokens: Long = 0
) {
    /**
     * cachedTokens is left out of the sum, so 100 input, 40 cached and 20 output give 120.
     */
    val total: Long get() = inputTokens + outputTokens
}
