/*
 * Pairs a track with its size in bytes, saved and playing flags, and a duplicates list.
 */
package com.velvonor.player.model

data class ManagedAudioEntry(
    val track: Track,
    val bytes: Long,
    val saved: Boolean,
    val playing: Boolean,
    val duplicates: List<String> = emptyList(),
)
