/*
 * Installs a MusicFree source script by evaluating it to read its exported metadata, validating
 * name, capabilities and the install limit, saving the file, then recording the entry in the JSON
 * store.
 */
package com.velvonor.player.sources

import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.model.MusicSourceInfo
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun MusicSourceRegistry.installScript(text: String): MusicSourceInfo {
    // The size limit applies to UTF-8 bytes rather than characters, so text with multibyte
    // characters reaches the limit sooner.
    val source = text.toByteArray()
    require(source.size in 1..MusicSourceRegistry.MAX_SCRIPT_BYTES) { "歌源脚本为空或超过 2 MB" }
    // Reads the script's platform name, version and exported function names.
    val meta = JSONObject(
        evaluate(
            text,
            "JSON.stringify({name:module.exports.platform,version:module.exports.version||'',capabilities:Object.keys(module.exports).filter(k=>typeof module.exports[k]==='function')})",
            false,
        ) as String,
    )
    val name = meta.optString("name").trim()
    require(name.isNotBlank() && name.length <= 80 && name != "本地") { "脚本不是有效的 MusicFree 歌源" }
    val methods = MusicSourceRegistry.strings(meta.optJSONArray("capabilities")).filter { it in MusicSourceRegistry.METHODS }
    require("search" in methods || "getMediaSource" in methods) { "歌源缺少搜索或音频解析能力" }
    // The id depends only on the name, so installing a script whose name is already installed
    // overwrites that source's file and entry.
    val sourceId = MusicJsonStore.hash(name)
    val existing = list()
    // Reinstalling an existing source is allowed even when the limit is reached.
    require(existing.size < 20 || existing.any { it.id == sourceId }) { "最多安装 20 个歌源" }
    Files.createDirectories(directory)
    // The script is fully written to a temporary file before being moved to its final path; the
    // finally removes the temporary file only when the move did not happen.
    val temporary = Files.createTempFile(directory, ".source-", ".tmp")
    try {
        Files.write(temporary, text.toByteArray())
        Files.move(temporary, scriptPath(sourceId), StandardCopyOption.REPLACE_EXISTING)
    } finally {
        Files.deleteIfExists(temporary)
    }
    val entry = MusicSourceInfo(sourceId, name, meta.optString("version").take(40), true, methods)
    // Any earlier entry with the same id is dropped and the new entry is appended last.
    store.update { json ->
        val values = existing.filterNot { it.id == sourceId }.map { MusicSourceRegistry.encode(it) } +
            MusicSourceRegistry.encode(entry)
        json.put("musicSources", JSONArray(values))
    }
    return entry
}
