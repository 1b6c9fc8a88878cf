/*
 * Outcome of an enrichment attempt; text fields default to null and instrumental to false.
 */
package com.velvonor.player.model

data class AiEnrichResult(
    val success: Boolean,
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val lyrics: String? = null,
    val isInstrumental: Boolean = false,
    val message: String? = null
)
