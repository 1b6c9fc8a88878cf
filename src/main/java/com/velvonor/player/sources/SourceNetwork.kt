/*
 * Suspending network contract. Downloads are capped at 536,870,912 bytes (512 MiB) by default.
 */
package com.velvonor.player.sources

import java.nio.file.Path
import org.json.JSONObject

interface SourceNetwork {
    suspend fun request(options: JSONObject): JSONObject

    suspend fun download(
        url: String,
        target: Path,
        headers: JSONObject = JSONObject(),
        maxBytes: Long = 536_870_912L
    ): Long
}
