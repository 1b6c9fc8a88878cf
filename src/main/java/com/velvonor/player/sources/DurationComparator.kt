package com.velvonor.player.sources

import com.velvonor.player.model.SourceSong
import kotlin.math.abs

// Orders songs by how close their duration is to the target; unknown durations sort last.
internal class DurationComparator(
    private val duration: Int,
) : Comparator<SourceSong> {
    override fun compare(a: SourceSong, b: SourceSong): Int {
        // A target of zero or less makes every pair equal, so a stable sort keeps input order.
        val ad = if (duration > 0 && a.durationSeconds > 0) {
            abs(a.durationSeconds - duration)
        } else {
            Int.MAX_VALUE
        }
        val bd = if (duration > 0 && b.durationSeconds > 0) {
            abs(b.durationSeconds - duration)
        } else {
            Int.MAX_VALUE
        }
        // Target 200: durations 195 and 210 give 5 and 10, so 195 sorts first.
        return ad.compareTo(bd)
    }
}
