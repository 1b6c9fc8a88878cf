/*
 * Groups a list of tracks for deletion under one id, linked to a session id and a creation time.
 */
package com.velvonor.player.model

data class AudioDeletionRequest(
    val id: String,
    val tracks: List<Track>,
    val sessionId: String,
    val createdAt: Long
)
