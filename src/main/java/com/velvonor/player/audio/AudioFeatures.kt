/*
 * Immutable record of one track's tempo, energy, calculation time and revision.
 */
package com.velvonor.player.audio

data class AudioFeatures(
    val trackId: String,
    val bpm: Int,
    val energy: Int,
    val calculatedAt: Long = System.currentTimeMillis(),
    val revision: String = "",
)
