/*
 * Holds a named playlist's tracks with an integer seed for its artwork.
 */
package com.velvonor.player.model

data class Playlist(
    val id: String,
    val name: String,
    val subtitle: String,
    val tracks: List<Track>,
    val artworkSeed: Int,
)
