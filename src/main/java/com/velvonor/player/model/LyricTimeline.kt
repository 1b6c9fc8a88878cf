package com.velvonor.player.model

class LyricTimeline(private val lines: List<LyricLine>) {
    // Lines without a timestamp are treated as coming after every timed line.
    private val times = LongArray(lines.size) { index -> lines[index].timestampMs ?: Long.MAX_VALUE }
    /**
     * Binary search needs non-decreasing times; otherwise activeIndex falls back to a linear scan.
     */
    private val ordered = times.indices.all { index -> index == 0 || times[index] >= times[index - 1] }

    fun activeIndex(positionMs: Long): Int {
        if (!ordered) return lines.indices.lastOrNull { index -> (lines[index].timestampMs ?: Long.MAX_VALUE) <= positionMs } ?: -1
        // Binary search for the last line starting at or before the position; -1 if none.
        var low = 0
        var high = times.size
        while (low < high) {
            // ushr keeps the midpoint correct even if low + high overflows.
            val middle = (low + high) ushr 1
            if (times[middle] <= positionMs) low = middle + 1 else high = middle
        }
        // With times 0, 1000, 2000 and position 1500, low ends at 2, returning 1.
        return low - 1
    }
}
