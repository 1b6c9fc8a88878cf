/*
 * Holds chat API settings; every field except the key has a default.
 */
package com.velvonor.player.model

data class DeepSeekConfig(
    val apiKey: String = "",
    val baseUrl: String = "https://api.deepseek.com/v1",
    val model: String = "deepseek-chat",
    val enabled: Boolean = true
) {
    /**
     * True for any non-blank key, even when enabled is false.
     */
    val isConfigured: Boolean
        get() = apiKey.isNotBlank()
}
