/*
 * Pairs a track's original title, artist and album with suggested replacements and a reason.
 */
package com.velvonor.player.model

data class CleanTagDraft(
    val trackId: String,
    val originalTitle: String,
    val originalArtist: String,
    val originalAlbum: String,
    val suggestedTitle: String,
    val suggestedArtist: String,
    val suggestedAlbum: String,
    val reason: String,
    var selected: Boolean = true,
)
