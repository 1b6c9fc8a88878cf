/*
 * Runs a web search with the query and the user's message, returning the result as text.
 */
package com.velvonor.player.features

import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.ImportProgress

import org.json.JSONObject

internal suspend fun JvmMusicAssistant.webSearchResult(
    args: JSONObject,
    activeConnection: AiConnection,
    message: String
): String {
    val query = args.getString("query")
    // Only the first 160 characters of the query appear in progress.
    status(ImportProgress("搜索网页", query.take(160)))
    return webResearch.search(activeConnection, args.getString("query"), message).toString()
}
