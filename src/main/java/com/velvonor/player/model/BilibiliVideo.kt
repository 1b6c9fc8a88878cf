/*
 * Describes one playable video page: identifiers, display text, cover and length in seconds, with
 * page defaulting to 1.
 */
package com.velvonor.player.model

data class BilibiliVideo(
    val bvid: String,
    val cid: Long,
    val title: String,
    val uploader: String,
    val coverUrl: String,
    val durationSeconds: Int,
    val page: Int = 1,
    val uploaderId: Long = 0L,
)
