/*
 * Converts a PlaybackSnapshot to and from a JSON string using org.json. decode returns null
 * instead of throwing when the input is null or malformed, the trackId is blank, or the queue
 * array is missing.
 */
package com.velvonor.player.playback

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

object PlaybackSnapshotCodec {
    fun encode(snapshot: PlaybackSnapshot): String = JSONObject().apply {
        put("trackId", snapshot.trackId)
        put("queueIds", JSONArray(snapshot.queueIds))
        put("progress", snapshot.progress.coerceIn(0f, 1f))
        // A null playlistId leaves the key out, so decode reads it back as blank.
        put("playlistId", snapshot.playlistId)
    }.toString()

    fun decode(value: String?): PlaybackSnapshot? = try {
        val json = JSONObject(value ?: return null)
        val trackId = json.optString("trackId").takeIf { it.isNotBlank() } ?: return null
        val queue = json.optJSONArray("queueIds") ?: return null
        PlaybackSnapshot(
            trackId = trackId,
            queueIds = (0 until queue.length()).mapNotNull { queue.optString(it).takeIf(String::isNotBlank) }.distinct(),
            // Non-finite values fall back to 0.
            progress = json.optDouble("progress", 0.0).takeIf { abs(it) <= Double.MAX_VALUE }
                ?.toFloat()?.coerceIn(0f, 1f) ?: 0f,
            playlistId = json.optString("playlistId").takeIf { it.isNotBlank() && it != "null" }
        )
    } catch (e: Exception) {
        null
    }
}
