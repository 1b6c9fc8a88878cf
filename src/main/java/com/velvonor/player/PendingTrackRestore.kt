/*
 * Groups a track with its optional queue and shuffle flag for restoring.
 */
package com.velvonor.player

import com.velvonor.player.model.Track

internal data class PendingTrackRestore(
    val track: Track,
    val queue: List<Track>?,
    val shuffle: Boolean,
)
