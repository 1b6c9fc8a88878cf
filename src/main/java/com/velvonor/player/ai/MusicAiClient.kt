/*
 * Sends one non-streaming chat-completions POST and turns the first choice's message and the
 * reported token usage into an AiReply. complete checks the HTTPS URL and builds a JSON payload
 * whose token limit, temperature and thinking settings depend on the model. It then writes the
 * body with a fixed length and reads at most about 4 MB of response. A background job tied to the
 * caller's coroutine disconnects the request on cancellation, and the finally block stops that job
 * and disconnects on every outcome. Companion helpers remap some model names and extract a JSON
 * array from model text.
 */
package com.velvonor.player.ai

import com.velvonor.player.io.readUpTo
import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AssistantUsage
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MusicAiClient(
    private val openConnection: (URI) -> HttpURLConnection = { uri -> uri.toURL().openConnection() as HttpURLConnection },
) : MusicAiTransport {
    override suspend fun complete(
        connection: AiConnection,
        messages: JSONArray,
        tools: JSONArray?,
        maxTokens: Int,
    ): AiReply = withContext(Dispatchers.IO) {
        // Fails with IllegalArgumentException before any network work when the connection is not
        // configured.
        require(connection.configured) { "请在设置中填写 ${connection.provider.label} 的 HTTPS 接口、模型和 API Key" }
        val effectiveConnection = effectiveConnection(connection)
        val url = effectiveConnection.baseUrl.trim().trimEnd('/').let {
            if (it.endsWith("/chat/completions")) it else "$it/chat/completions"
        }
        val uri = URI(url)
        // Rejects non-HTTPS schemes, URLs with embedded user info and URIs without a host before
        // the bearer key is attached.
        require(uri.scheme == "https" && uri.userInfo == null && !uri.host.isNullOrBlank()) { "AI 接口必须是有效 HTTPS 地址" }
        // Reasoning is detected case-insensitively on the model name as configured, before any
        // remapping.
        val reasoning = connection.model.contains("reasoner", true)
        val payload = JSONObject()
            .put("model", effectiveConnection.model.trim())
            .put("messages", messages)
            .put("max_tokens", if (reasoning) maxTokens.coerceAtLeast(1024) else maxTokens)
            .put("stream", false)
        if (!reasoning) payload.put("temperature", 0.3)
        // On one specific host, thinking is explicitly disabled for the listed model names.
        if (uri.host.equals("api.deepseek.com", true) && connection.model.trim().lowercase()
                in setOf("deepseek-flash", "deepseek-v4-flash", "deepseek-v4-flash-vision-exp", "deepseek-v4-pro")
        ) payload.put("thinking", JSONObject().put("type", "disabled"))
        // When the model was remapped, this replaces any thinking field set above. It is enabled
        // for names containing "reasoner" and disabled otherwise.
        if (effectiveConnection.model != connection.model) payload.put(
            "thinking",
            JSONObject().put("type", if (reasoning) "enabled" else "disabled"),
        )
        // Tools are optional; when they are given, tool_choice "auto" lets the model decide
        // whether to call them.
        tools?.let { payload.put("tools", it).put("tool_choice", "auto") }
        val requestConnection = openConnection(uri)
        // Disconnects the pending request as soon as the calling coroutine is cancelled.
        val aborter = CoroutineScope(coroutineContext).launch(Dispatchers.Default) {
            try {
                awaitCancellation()
            } finally {
                requestConnection.disconnect()
            }
        }
        try {
            requestConnection.requestMethod = "POST"
            // A 3xx reply is not followed; it falls into the non-2xx branch below.
            requestConnection.instanceFollowRedirects = false
            requestConnection.connectTimeout = 15_000
            requestConnection.readTimeout = 90_000
            requestConnection.doOutput = true
            requestConnection.setRequestProperty("Authorization", "Bearer " + connection.apiKey.trim())
            requestConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val body = payload.toString().toByteArray(StandardCharsets.UTF_8)
            // Fixed-length streaming sends the exact byte count so the connection does not have to
            // buffer the body itself.
            requestConnection.setFixedLengthStreamingMode(body.size)
            requestConnection.outputStream.use { it.write(body) }
            // Checks for cancellation after the upload, before blocking on the response code.
            coroutineContext.ensureActive()
            val status = requestConnection.responseCode
            // Reads one byte past the 4,000,000 limit so an oversized body can be told apart from
            // one exactly at the limit. A null stream yields an empty array, which then fails JSON
            // parsing.
            val responseBytes = (if (status in 200..299) requestConnection.inputStream else requestConnection.errorStream)
                ?.use { it.readUpTo(4_000_001) }
                ?: ByteArray(0)
            if (responseBytes.size > 4_000_000) throw IllegalArgumentException("AI 返回内容过大")
            val response = runCatching { JSONObject(String(responseBytes, StandardCharsets.UTF_8)) }
                .getOrElse { throw IllegalStateException("AI 接口返回了无法解析的内容（HTTP $status）") }
            // Error replies show the provider's error message with the API key masked, cut to 250
            // characters.
            if (status !in 200..299) throw IllegalStateException(
                "${connection.provider.label} 请求失败（HTTP $status）：" + (response.optJSONObject("error")?.optString("message") ?: "")
                    .replace(connection.apiKey, "[已隐藏]").take(250),
            )
            val choices = response.optJSONArray("choices")
            val choice = choices?.optJSONObject(0)
            val choiceMessage = choice?.optJSONObject("message")
            // Only the first choice is used, and a missing choices array, choice or message is an
            // error.
            if (choices == null || choice == null || choiceMessage == null) throw IllegalStateException("AI 没有返回消息")
            val usage = response.optJSONObject("usage") ?: JSONObject()
            AiReply(
                message = choiceMessage,
                usage = AssistantUsage(
                    inputTokens = usage.optLong("prompt_tokens", usage.optLong("input_tokens", 0)),
                    cachedTokens = usage.optLong(
                        "prompt_cache_hit_tokens",
                        (usage.optJSONObject("prompt_tokens_details") ?: usage.optJSONObject("input_tokens_details"))
                            ?.optLong("cached_tokens") ?: 0,
                    ),
                    outputTokens = usage.optLong("completion_tokens", usage.optLong("output_tokens", 0)),
                ),
            )
        } catch (error: IOException) {
            // If the IOException came from cancellation because the aborter disconnected, this
            // throws CancellationException instead of the wrapped network error.
            coroutineContext.ensureActive()
            throw IOException("AI 连接中断，未自动重发；请检查网络后手动重试（未取得本次用量）", error)
        } finally {
            // Cancels the aborter so it does not outlive the call.
            aborter.cancel()
            requestConnection.disconnect()
        }
    }

    companion object {
        /**
         * A base URL that fails to parse counts as no match. Only the two listed names on that one
         * host are replaced, and every other connection is returned unchanged.
         */
        fun effectiveConnection(connection: AiConnection): AiConnection =
            runCatching { URI(connection.baseUrl.trim()).host.equals("api.deepseek.com", true) }.getOrDefault(false).let { isDeepseek ->
                if (isDeepseek && connection.model.trim().lowercase() in setOf("deepseek-chat", "deepseek-reasoner")) {
                    connection.copy(model = "deepseek-flash")
                } else connection
            }

        /**
         * Strips one leading code fence, with or without a json tag, and one trailing fence.
         */
        fun cleanJson(text: String): String = text.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        /**
         * Parses the span from the first '[' to the last ']' as a JSON array, so "Here: [1,2] ok"
         * gives [1,2]. It throws when no such span exists.
         */
        fun objects(text: String): JSONArray = cleanJson(text).let { clean ->
            val start = clean.indexOf('['); val end = clean.lastIndexOf(']')
            require(start >= 0 && end > start) { "AI 未返回可解析的歌曲列表" }
            JSONArray(clean.substring(start, end + 1))
        }
    }
}
