/*
 * Holds one match result: display metadata, reason, confidence, a local flag and an optional Track
 * or SourceSong.
 */
package com.velvonor.player.model

data class SemanticTrackMatch(
    val track: Track? = null,
    val sourceSong: SourceSong? = null,
    val title: String,
    val artist: String,
    val album: String,
    val reason: String,
    val confidence: Float,
    val isLocal: Boolean,
)
