/*
 * Pairs a Track with the AudioRelinkCandidate matched to it.
 */
package com.velvonor.player.model

data class AudioRelinkMatch(
    val track: Track,
    val candidate: AudioRelinkCandidate
)
