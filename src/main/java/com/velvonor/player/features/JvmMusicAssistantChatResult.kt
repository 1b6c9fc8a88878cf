/*
 * Dispatches a named tool call: web_search and web_fetch run as tracked steps under the
 * assistant_web tag, and any other name falls through to execute along with canDelete.
 */
package com.velvonor.player.features

import com.velvonor.player.model.AiConnection

import org.json.JSONObject

internal suspend fun JvmMusicAssistant.chatResult(
    name: String,
    webEnabled: Boolean,
    args: JSONObject,
    canDelete: Boolean,
    activeConnection: AiConnection,
    message: String
): String {
    return when {
        name == "web_search" -> {
            // Throws IllegalStateException before any step starts when web access is off for this
            // turn.
            if (!webEnabled) error("本轮未启用网页检索")
            step("搜索网页", "assistant_web") { webSearchResult(args, activeConnection, message) }
        }
        name == "web_fetch" -> {
            if (!webEnabled) error("本轮未启用网页检索")
            step("读取网页", "assistant_web") { webFetchResult(args, activeConnection) }
        }
        else -> execute(name, args, canDelete)
    }
}
