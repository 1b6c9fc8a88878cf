package com.velvonor.player.model

/** The taste radar's reading of a library. */
data class TastePersona(
    val mainTaste: String,
    val subTaste: String,
    val comment: String,
    val dimensions: TasteDimensions,
    val topArtists: List<String>,
    val personaTag: String,
    val totalTracks: Int,
)
