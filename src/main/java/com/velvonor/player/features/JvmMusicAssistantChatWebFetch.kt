/*
 * Fetches a page through webResearch for the active connection and returns the result as text.
 */
package com.velvonor.player.features

import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.ImportProgress

import org.json.JSONObject

internal suspend fun JvmMusicAssistant.webFetchResult(args: JSONObject, activeConnection: AiConnection): String {
    val url = args.getString("url")
    // The progress display is capped at 240 characters, but fetch still receives the full URL.
    status(ImportProgress("读取网页", url.take(240)))
    return webResearch.fetch(activeConnection, args.getString("url")).toString()
}
