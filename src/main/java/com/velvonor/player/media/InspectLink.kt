/*
 * Turns pasted text holding a Bilibili link or BV id into a BilibiliVideo. It takes the first URL
 * or BV token, follows b23.tv redirects, reads a bvid or aid from the path, queries the view API
 * and picks the part named by the p parameter.
 */
package com.velvonor.player.media

import com.velvonor.player.model.BilibiliVideo
import java.net.URI

suspend fun BilibiliClient.inspect(link: String): BilibiliVideo {
    val raw = Regex("https?://[^\\s<>]+|BV[0-9A-Za-z]{10}").find(link.trim())?.value
        ?: error("请输入 B 站视频链接或 BV 号")
    var uri = URI(if (raw.startsWith("BV")) "https://www.bilibili.com/video/$raw" else raw.replaceFirst("http://", "https://"))
    // Follow b23.tv short-link redirects, at most five hops.
    repeat(5) {
        // Runs before each hop, so a redirect to a foreign host, credentials or a non-443 port
        // fails before it is fetched.
        require(uri.scheme == "https" && BilibiliClient.isPageHost(uri.host) && uri.userInfo == null && uri.port in listOf(-1, 443)) { "仅支持 bilibili.com 或 b23.tv 视频链接" }
        if (uri.host != "b23.tv") return@repeat
        val connection = connection(uri.toString())
        try {
            if (connection.responseCode !in 300..399) error("无法解析 B 站短链接")
            uri = uri.resolve(connection.getHeaderField("Location") ?: error("短链接没有跳转地址"))
        } finally {
            connection.disconnect()
        }
    }
    require(BilibiliClient.isPageHost(uri.host)) { "短链接跳转到不受支持的地址" }
    // A BV id wins over an av number.
    val query = Regex("BV[0-9A-Za-z]{10}").find(uri.path)?.value?.let { "bvid" to it }
        ?: Regex("av(\\d+)").find(uri.path)?.groupValues?.get(1)?.let { "aid" to it }
        ?: throw IllegalArgumentException("链接中没有有效 BV/AV 号")
    val data = json("/x/web-interface/view", mapOf(query))
    // For example p=3 selects part 3, p=0 becomes 1, and a missing or unparsable p means 1.
    val page = Regex("(?:^|&)p=(\\d+)").find(uri.rawQuery.orEmpty())?.groupValues?.get(1)?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val pages = data.getJSONArray("pages")
    require(page <= pages.length()) { "视频没有第 $page 个分 P" }
    val current = pages.getJSONObject(page - 1)
    return BilibiliVideo(
        bvid = data.getString("bvid"),
        cid = current.getLong("cid"),
        title = if (pages.length() > 1) current.optString("part", data.getString("title")) else data.getString("title"),
        uploader = data.optJSONObject("owner")?.optString("name").orEmpty(),
        coverUrl = data.optString("pic").replace("http://", "https://"),
        durationSeconds = current.optInt("duration", data.optInt("duration")),
        page = page
    )
}
