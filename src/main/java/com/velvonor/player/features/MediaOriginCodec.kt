/*
 * Converts MediaOrigin records to and from flat JSON objects, and reads a map of them keyed by id
 * from a root object's "mediaOrigins" node. encode writes one key per field, and decode reads the
 * same keys back.
 */
package com.velvonor.player.features

import com.velvonor.player.model.MediaOrigin
import org.json.JSONObject

object MediaOriginCodec {
    fun encode(value: MediaOrigin) = JSONObject()
        .put("source", value.source).put("sourceId", value.sourceId).put("itemId", value.itemId)
        .put("album", value.album).put("albumId", value.albumId).put("version", value.version)
        .put("evidence", value.evidence).put("coverKind", value.coverKind).put("coverSource", value.coverSource)
        .put("format", value.format).put("preserved", value.preserved).put("importedAt", value.importedAt)
        .put("bitrate", value.bitrate).put("sampleRate", value.sampleRate).put("channels", value.channels)

    /**
     * Arguments are passed by position, so their order must follow MediaOrigin's constructor.
     * Missing keys become empty strings, false or zero, except version and coverKind, which get
     * fixed default labels.
     */
    fun decode(value: JSONObject) = MediaOrigin(
        value.optString("source"), value.optString("sourceId"), value.optString("itemId"),
        value.optString("album"), value.optString("albumId"), value.optString("version", "版本未确认"),
        value.optString("evidence"),
        value.optString("coverKind", "待匹配"),
        value.optString("coverSource"), value.optString("format"),
        value.optBoolean("preserved"), value.optLong("importedAt"), value.optLong("bitrate"),
        value.optInt("sampleRate"), value.optInt("channels")
    )

    /**
     * A missing node gives an empty map. Entries whose value is not a JSON object are skipped, so
     * {"a":{...},"b":3} yields only "a".
     */
    fun all(root: JSONObject): Map<String, MediaOrigin> = root.optJSONObject("mediaOrigins")?.let { node ->
        node.keys().asSequence().mapNotNull { id -> node.optJSONObject(id)?.let { id to decode(it) } }.toMap()
    }.orEmpty()
}
