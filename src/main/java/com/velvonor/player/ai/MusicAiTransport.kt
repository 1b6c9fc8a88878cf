/*
 * Declares one suspending AI completion call that takes JSON messages, optional tools and a
 * 3000-token default cap.
 */
package com.velvonor.player.ai

import com.velvonor.player.model.AiConnection
import org.json.JSONArray

interface MusicAiTransport {
    suspend fun complete(
        connection: AiConnection,
        messages: JSONArray,
        tools: JSONArray? = null,
        maxTokens: Int = 3000,
    ): AiReply
}
