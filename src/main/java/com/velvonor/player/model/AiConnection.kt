package com.velvonor.player.model

/**
 * One AI service: its provider, HTTPS endpoint, model and key. vision marks a connection that
 * may be sent images. It counts as configured once the endpoint is HTTPS and model and key are set.
 */
data class AiConnection(
    val provider: AiProvider = AiProvider.Qwen,
    val baseUrl: String = provider.url,
    val model: String = provider.defaultModel,
    val apiKey: String = "",
    val vision: Boolean = provider != AiProvider.DeepSeek,
) {
    val configured: Boolean
        get() = baseUrl.trim().startsWith("https://", ignoreCase = true) && model.isNotBlank() && apiKey.isNotBlank()
}
