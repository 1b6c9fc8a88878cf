/*
 * Song record keyed by sourceId and id; other fields default to empty text, zero duration, and raw
 * "{}".
 */
package com.velvonor.player.model

data class SourceSong(
    val sourceId: String,
    val id: String,
    val title: String,
    val artist: String,
    val album: String = "",
    val albumId: String = "",
    val durationSeconds: Int = 0,
    val artwork: String = "",
    val version: String = "",
    val raw: String = "{}"
)
