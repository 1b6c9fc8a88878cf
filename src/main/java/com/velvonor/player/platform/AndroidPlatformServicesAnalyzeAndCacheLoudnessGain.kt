/*
 * Asks the loudness analyzer for the track's gain, and returns 0 when the track has no source URI.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.Track

internal suspend fun AndroidPlatformServices.analyzeAndCacheLoudnessGain(track: Track): Float {
    val source = track.sourceUri ?: return 0f
    return loudnessAnalyzer.analyze(track.id, source)
}
