/*
 * Pairs a success flag with a message describing a test outcome.
 */
package com.velvonor.player.model

data class DeepSeekTestResult(
    val success: Boolean,
    val message: String
)
