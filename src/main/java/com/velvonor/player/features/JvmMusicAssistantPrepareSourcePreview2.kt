/*
 * Downloads a temporary, size-capped audio preview of a candidate source song into the store
 * directory and returns the file path. Before any download starts, it rejects candidates flagged
 * by disallowedVersion and sources whose details mark them as a trial or a preview clip.
 */
package com.velvonor.player.features

import com.velvonor.player.media.BilibiliClient
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.SourceSong
import java.nio.file.Files
import org.json.JSONObject

internal suspend fun JvmMusicAssistant.prepareSourcePreview(song: SourceSong): String {
    require(!BilibiliClient.disallowedVersion("${song.title} ${song.version}")) { "此候选版本需要先核对" }
    val details = sources.details(song)
    val detailJson = JSONObject(details.raw)
    require(!detailJson.optBoolean("isTrial") && !detailJson.optBoolean("isPreview")) { "此来源只有试听片段，请换一个来源" }
    val media = sources.media(details)
    val path = store.directory.resolve("source-preview.audio")
    return try {
        status(
            ImportProgress(
                "准备试听音频",
                song.title,
                detail = "仅临时准备，不加入曲库；最多试听 30 秒"
            )
        )
        sources.network.download(
            media.getString("url"),
            path,
            media.optJSONObject("headers") ?: JSONObject(),
            67_108_864L
        )
        path.toString()
    } catch (error: Exception) {
        // Removes a partial file on any failure before the error is rethrown.
        Files.deleteIfExists(path)
        throw error
    }
}
